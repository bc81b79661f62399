package kd.pmgt.pmbs.business.helper.project;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProjectTeamPermissionHelper {

    /**
     * Empty when the user is on the project's team (a pmbs_projectteam row of project and member),
     * else "noHasPerm" with the message. A member may run every operation of every form.
     */
    public static Map<String, String> judgeIsHasProOpPerm(long projectId, String formId, String opKey, long userId) {
        Map<String, String> result = new HashMap<>();
        DynamicObject[] members = BusinessDataServiceHelper.load("pmbs_projectteam", "id",
                new QFilter[]{new QFilter("project", "=", projectId), new QFilter("member", "=", userId)});
        // Only a refusal puts an entry in the map, so an empty map means allowed.
        if (members.length == 0) {
            DynamicObject project = BusinessDataServiceHelper.loadSingle("bd_project", "name",
                    new QFilter[]{new QFilter("id", "=", projectId)});
            // The name is loaded only for the message; when the project row is missing, its id is
            // shown instead.
            result.put("noHasPerm", String.format(ResManager.loadKDString("您不是项目“%s”的团队成员，无权进行此操作。",
                    "ProjectTeamPermissionHelper_0", "pmgt-pmbs-business", new Object[0]),
                    project == null ? projectId : project.getString("name")));
        }
        return result;
    }
}
