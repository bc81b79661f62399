// Stand-in for the platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper: the filter of base data that given orgs may use (created by one of them).
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** Base data whose creating org (`createorg`) is one of the orgs. */
    public static QFilter getBaseDataFilter(String entityId, List<Long> orgIds, boolean includeDisabled) {
        // includeDisabled is ignored here, unlike the platform helper.
        return new QFilter("createorg", "in", orgIds);
    }
}
