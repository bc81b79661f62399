// Stand-in for the platform class kd.bos.entity.property.ItemClassTypeProp: an itemclasstype field (holds an entity id) and the entity types it allows.
package kd.bos.entity.property;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class ItemClassTypeProp extends DynamicProperty {
    private MainEntityType itemClassType;
    private List<String> baseEntityIds;

    public ItemClassTypeProp(String name, Map<String, String> attrs) {
        super(name, "itemclasstype", attrs);
    }

    public void setItemType(MainEntityType itemClassType) {
        this.itemClassType = itemClassType;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }
}
