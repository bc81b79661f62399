// Stand-in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper: permissions from the stored perm_grant rows (user, org, entity, permitem).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    /** The orgs on which the user is granted the permission item of the entity. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityId, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject g : ORM.loadAll("perm_grant")) {
            if (g.getLong("user") == userId && entityId.equals(g.getString("entity")) && permItemId.equals(g.getString("permitem"))
                    && !orgs.contains(g.getLong("org"))) {
                orgs.add(g.getLong("org"));
            }
        }
        return new HasPermOrgResult(orgs);
    }
}
