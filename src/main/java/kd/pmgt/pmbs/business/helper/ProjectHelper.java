package kd.pmgt.pmbs.business.helper;

import kd.bos.bill.BillShowParameter;
import kd.pmgt.pmbs.common.utils.OpenPageUtils;

public class ProjectHelper {

    /**
     * Show parameter of the project (bd_project) in view status.
     */
    public static BillShowParameter getProjectDetailShowParameter(Object projectId) {
        // Opens the project in view status in a new main tab.
        return OpenPageUtils.buildBillShowParam(projectId, "bd_project");
    }
}
