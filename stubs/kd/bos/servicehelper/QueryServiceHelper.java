// Stand-in for the platform class kd.bos.servicehelper.QueryServiceHelper: queries on the store.
package kd.bos.servicehelper;

import kd.bos.orm.ORM;

public class QueryServiceHelper {
    public static boolean exists(String entityId, Object pk) {
        return ORM.load(entityId, pk) != null;
    }
}
