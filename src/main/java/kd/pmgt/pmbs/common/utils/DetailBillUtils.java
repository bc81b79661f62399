package kd.pmgt.pmbs.common.utils;

import kd.bos.bill.BillShowParameter;

public class DetailBillUtils {

    /**
     * Show parameter that views the bill a picker field refers to.
     */
    public static BillShowParameter viewDetail(String formId, Object pkId) {
        // Argument order differs: the helper takes the key first, then the form.
        return OpenPageUtils.buildBillShowParam(pkId, formId);
    }
}
