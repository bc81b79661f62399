package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamHelper {

    /**
     * The stored parameter (pmbs_sysparam row) of an app and org, or null when none. A value
     * "true"/"false" comes back as a Boolean, any other as its text.
     */
    public static Object getSystemParameter(String key, String appId, long orgId) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle("pmbs_sysparam", "value",
                new QFilter[]{new QFilter("app", "=", appId), new QFilter("org", "=", orgId), new QFilter("key", "=", key)});
        if (param == null) {
            return null;
        }
        String value = param.getString("value");
        // Case is ignored, so "TRUE" gives Boolean.TRUE; "yes" or "1" stay text, and a null stored
        // value comes back null.
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value) : value;
    }
}
