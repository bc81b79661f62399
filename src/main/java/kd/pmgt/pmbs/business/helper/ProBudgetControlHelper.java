package kd.pmgt.pmbs.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProBudgetControlHelper {

    /**
     * Whether the project is under the new budget control: a stored pmco_budgetctrlsetting of it is enabled.
     */
    public static boolean checkIsNewProBudgetCtrl(long projectId) {
        // Several enabled settings still count once; none, or only disabled ones, means false.
        return BusinessDataServiceHelper.load("pmco_budgetctrlsetting", "id",
                new QFilter[]{new QFilter("project", "=", projectId), new QFilter("enable", "=", "1")}).length > 0;
    }
}
