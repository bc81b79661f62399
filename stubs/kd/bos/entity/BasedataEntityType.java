// Stand-in for the platform class kd.bos.entity.BasedataEntityType: the type of a base data entity (kind basedata), named by its `name` field.
package kd.bos.entity;

import java.util.Map;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, Map<String, String> attrs) {
        super(name, attrs);
    }

    public String getNameProperty() {
        return "name";
    }
}
