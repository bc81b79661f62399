// Stand-in for the platform class kd.bos.entity.property.EntryProp: an entry (rows) of an entity, with its row type, grid kind and table.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private final Map<String, String> attrs;

    public EntryProp(String name, Map<String, String> attrs) {
        super(name, "entry", attrs);
        this.attrs = attrs;
    }

    /** entry, subentry or tree. */
    public String getGrid() {
        return attrs.getOrDefault("grid", "entry");
    }

    public String getTableName() {
        return attrs.get("table");
    }
}
