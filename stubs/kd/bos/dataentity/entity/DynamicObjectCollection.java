// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObjectCollection: the rows of an entry (or of a mulbasedata field), owned by a parent object.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType type;
    private DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    /** The row type; for a collection made without one, the type of its first row. */
    public DynamicObjectType getDynamicObjectType() {
        return type != null || isEmpty() ? type : get(0).getDynamicObjectType();
    }

    public DynamicObject getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    private DynamicObject adopt(DynamicObject row) {
        if (parent != null && row != null) {
            row.setParent(parent);
        }
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        return super.add(adopt(row));
    }

    @Override
    public void add(int index, DynamicObject row) {
        super.add(index, adopt(row));
    }

    @Override
    public DynamicObject set(int index, DynamicObject row) {
        return super.set(index, adopt(row));
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::adopt);
        return super.addAll(rows);
    }

    @Override
    public boolean addAll(int index, Collection<? extends DynamicObject> rows) {
        rows.forEach(this::adopt);
        return super.addAll(index, rows);
    }
}
