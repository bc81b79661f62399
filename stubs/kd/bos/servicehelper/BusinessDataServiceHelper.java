// Stand-in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper: loads stored objects (deep copies) by id or by filters; every field is loaded, whatever the select list names.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityId, String selectFields, QFilter[] filters) {
        return ORM.loadAll(entityId).stream().filter(o -> passes(o, filters)).toArray(DynamicObject[]::new);
    }

    static boolean passes(DynamicObject o, QFilter[] filters) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(o));
    }

    public static DynamicObject loadSingle(Object pk, String entityId) {
        return ORM.load(entityId, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityId, String selectFields) {
        return ORM.load(entityId, pk);
    }

    /** The first stored object that passes the filters, or null. */
    public static DynamicObject loadSingle(String entityId, String selectFields, QFilter[] filters) {
        DynamicObject[] all = load(entityId, selectFields, filters);
        return all.length == 0 ? null : all[0];
    }

    public static DynamicObject loadSingle(String entityId, QFilter[] filters) {
        return loadSingle(entityId, null, filters);
    }
}
