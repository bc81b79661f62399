package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Orgs and projects the user may reach through the permission items granted to him.
 */
public class ProjectPermissionHelper {

    // Permission item ids by item key, as the grants name them.
    private static final Map<String, String> PERM_ITEM_IDS = Map.of("view", "47150e89000000ac");

    /**
     * Orgs (of the view type, e.g. "15") where the user holds the permission item on the entity.
     */
    public static List<Long> getAllPermOrgsByPermItem(String viewType, String userId, String appId, String entityId,
            String permItemId) {
        // The user id must be numeric text; otherwise parsing throws.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), viewType, appId,
                entityId, permItemId);
        // A null result becomes an empty list; both results are mutable copies, which
        // getPermProjectByStatus relies on when it narrows them.
        return result == null ? new ArrayList<>() : new ArrayList<>(result.getHasPermOrgs());
    }

    /**
     * As getAllPermOrgsByPermItem for business orgs, the item given by its key ("view").
     */
    public static List<Long> getAllPermOrgs(String userId, String appId, String entityId, String permItem) {
        // An unknown key is passed on unchanged and taken to be an item id already.
        return getAllPermOrgsByPermItem("15", userId, appId, entityId, PERM_ITEM_IDS.getOrDefault(permItem, permItem));
    }

    /**
     * Projects (bd_project) of the given orgs where the current user holds the item on the entity; with
     * exclude, those whose status is none of the ids, else those whose status is one of them.
     */
    public static DynamicObject[] getPermProjectByStatus(List<Long> orgIds, boolean exclude, String entityId,
            String permItem, String... statusIds) {
        // The app is the entity id's prefix, as in pmas_pro_approval.
        List<Long> orgs = getAllPermOrgs(String.valueOf(RequestContext.get().getCurrUserId()),
                entityId.substring(0, entityId.indexOf('_')), entityId, permItem);
        // Keeps only the requested orgs in which the user also holds the item.
        orgs.retainAll(orgIds);
        QFilter filter = new QFilter("pmascreateorg", "in", orgs);
        // Without status ids, exclude has no effect and every status passes.
        if (statusIds.length > 0) {
            // Status ids must parse as longs; other text throws.
            Set<Long> statuses = Arrays.stream(statusIds).map(Long::valueOf).collect(Collectors.toSet());
            filter.and("projectstatus", exclude ? "not in" : "in", statuses);
        }
        return BusinessDataServiceHelper.load("bd_project", "number,name,pmascreateorg,projectstatus",
                new QFilter[]{filter});
    }
}
