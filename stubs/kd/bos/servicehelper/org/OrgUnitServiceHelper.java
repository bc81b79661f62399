// Stand-in for the platform class kd.bos.servicehelper.org.OrgUnitServiceHelper: org structure from the stored bos_org rows.
package kd.bos.servicehelper.org;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class OrgUnitServiceHelper {
    /** The first stored bos_org without a parent; the current org when none is stored. */
    public static long getRootOrgId() {
        for (DynamicObject org : ORM.loadAll("bos_org")) {
            Object parent = org.get("parent_id") != null ? org.get("parent_id") : org.get("parent");
            if (ORM.isEmptyPk(parent)) {
                return org.getLong("id");
            }
        }
        return RequestContext.get().getOrgId();
    }
}
