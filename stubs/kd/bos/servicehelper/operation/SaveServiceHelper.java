// Stand-in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper: writes objects to the store; entry rows are written into their stored bill.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    /** Stores bills and base data; a row replaces the row of the same id in its stored owner (added when new). */
    public static void update(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            if (o.getParent() == null) {
                ORM.store(o);
                continue;
            }
            DynamicObject root = o;
            while (root.getParent() != null) {
                root = root.getParent();
            }
            DynamicObject stored = ORM.load(root.getDynamicObjectType().getName(), root.getPkValue());
            DynamicObject owner = stored == null ? null : find(stored, o.getParent());
            if (owner == null) {
                continue;
            }
            if (ORM.isEmptyPk(o.getPkValue())) {
                o.set("id", ORM.genLongId(o.getDynamicObjectType()));
            }
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(o.getDynamicObjectType().getName());
            DynamicObject old = find(owner, o);
            if (old != null) {
                rows.set(rows.indexOf(old), o.copy());
            } else {
                rows.add(o.copy());
            }
            ORM.store(stored);
        }
    }

    /** The object under `in` (itself or a row at any depth) with the same type and id as `like`. */
    private static DynamicObject find(DynamicObject in, DynamicObject like) {
        if (in.getDynamicObjectType() == like.getDynamicObjectType() && String.valueOf(in.getPkValue()).equals(String.valueOf(like.getPkValue()))) {
            return in;
        }
        for (DynamicProperty p : in.getDynamicObjectType().getProperties()) {
            if ("entry".equals(p.getFieldType())) {
                for (DynamicObject row : in.getDynamicObjectCollection(p.getName())) {
                    DynamicObject f = find(row, like);
                    if (f != null) {
                        return f;
                    }
                }
            }
        }
        return null;
    }
}
