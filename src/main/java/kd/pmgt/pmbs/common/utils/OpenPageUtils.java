package kd.pmgt.pmbs.common.utils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

public class OpenPageUtils {

    /**
     * Show parameter of a stored bill in view status, in a new main tab.
     */
    public static BillShowParameter buildBillShowParam(Object pkId, String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        // The page opens a stored bill by this key.
        parameter.setPkId(pkId);
        // View status keeps the opened bill read-only.
        parameter.setStatus(OperationStatus.VIEW);
        // A new main tab each time, so opening several bills gives several tabs.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
