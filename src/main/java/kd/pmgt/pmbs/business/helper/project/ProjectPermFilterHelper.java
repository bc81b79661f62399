package kd.pmgt.pmbs.business.helper.project;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;

public class ProjectPermFilterHelper {

    /**
     * Whether project team permission is on: the root org's pmbs parameter "teamperm" is true.
     */
    public static boolean getTeamPermSysParam() {
        // Read at the root org only; a missing parameter or any non-boolean text counts as off.
        return Boolean.TRUE.equals(SystemParamHelper.getSystemParameter("teamperm", "pmbs", OrgUnitServiceHelper.getRootOrgId()));
    }
}
