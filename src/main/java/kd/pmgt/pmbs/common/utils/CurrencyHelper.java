package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CurrencyHelper {

    /**
     * The org's currency (its bos_org `currency`), or null when the org or its currency is missing.
     */
    public static DynamicObject getCurrency(long orgId) {
        // Selecting just currency keeps the load small; add fields here before reading anything
        // else of the org.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", "currency",
                new QFilter[]{new QFilter("id", "=", orgId)});
        return org == null ? null : org.getDynamicObject("currency");
    }
}
