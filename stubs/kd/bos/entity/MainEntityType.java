// Stand-in for the platform class kd.bos.entity.MainEntityType: the type of a bill or entity read from its metadata XML, with its plug-ins, operations and controls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    private final Map<String, String> attrs;
    final List<String> pluginClasses = new ArrayList<>();
    final List<String> listPluginClasses = new ArrayList<>();
    final Map<String, Map<String, String>> operations = new LinkedHashMap<>();
    final Set<String> controlKeys = new LinkedHashSet<>();

    public MainEntityType(String name, Map<String, String> attrs) {
        super(name);
        this.attrs = attrs;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(attrs.get("name"));
    }

    public String getAppId() {
        return attrs.get("app");
    }

    /** The table of the header rows, or null when the entity has none. */
    public String getAlias() {
        return attrs.get("table");
    }

    public String getDBRouteKey() {
        return getAppId();
    }

    /** bill, basedata or entity. */
    public String getKind() {
        return attrs.get("kind");
    }

    public List<String> getPluginClasses() {
        return pluginClasses;
    }

    public List<String> getListPluginClasses() {
        return listPluginClasses;
    }

    /** Operation key to the attributes of its declaration (key, type, entry, ...). */
    public Map<String, Map<String, String>> getOperations() {
        return operations;
    }

    public Set<String> getControlKeys() {
        return controlKeys;
    }

    /** The header field marked mainorg="true", or null. */
    public String getMainOrgProperty() {
        for (DynamicProperty p : getProperties()) {
            if (p.isMainOrg()) {
                return p.getName();
            }
        }
        return null;
    }
}
