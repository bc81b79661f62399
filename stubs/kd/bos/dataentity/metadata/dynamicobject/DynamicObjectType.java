// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type of an entity or entry row, its properties in order.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> props = new LinkedHashMap<>();
    private DynamicObjectType parentType;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(props.values());
    }

    public void addProperty(DynamicProperty p) {
        p.setParent(this);
        props.put(p.getName(), p);
    }

    /** Own level only: fields and entries of this type. */
    public DynamicProperty findProperty(String key) {
        return key == null ? null : props.get(key);
    }

    /** This type, then every nested entry type: the first match. */
    public DynamicProperty findPropertyDeep(String key) {
        DynamicProperty p = findProperty(key);
        for (DynamicProperty e : props.values()) {
            if (p == null && "entry".equals(e.getFieldType())) {
                p = e.getItemType().findPropertyDeep(key);
            }
        }
        return p;
    }

    public DynamicProperty getPrimaryKey() {
        return props.get("id");
    }

    public DynamicObjectType getParentType() {
        return parentType;
    }

    public void setParentType(DynamicObjectType parentType) {
        this.parentType = parentType;
    }

    public MainEntityType getMainType() {
        DynamicObjectType t = this;
        while (t.parentType != null) {
            t = t.parentType;
        }
        return t instanceof MainEntityType ? (MainEntityType) t : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
