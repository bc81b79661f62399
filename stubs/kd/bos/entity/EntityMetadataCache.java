// Stand-in for the platform class kd.bos.entity.EntityMetadataCache: reads metadata/<entityId>.xml from the classpath into entity types, cached.
package kd.bos.entity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    /**
     * The type of an entity from metadata/<entityId>.xml; an entity without a file is plain base data
     * with id, number and name.
     */
    public static MainEntityType getDataEntityType(String entityId) {
        if (entityId == null || entityId.trim().isEmpty()) {
            throw new IllegalArgumentException("no entity id given");
        }
        MainEntityType type = CACHE.get(entityId);
        if (type == null) {
            type = parse(entityId);
            CACHE.put(entityId, type);
        }
        return type;
    }

    /** Types read so far (the store writes their tables). */
    public static List<MainEntityType> loadedTypes() {
        return new ArrayList<>(CACHE.values());
    }

    private static MainEntityType parse(String entityId) {
        // This stub takes each type from a classpath file metadata/<entityId>.xml in its own XML
        // layout, throwing on any element it does not know. The platform's EntityMetadataCache
        // instead takes types from the form metadata deployed on the platform, so neither these
        // files nor the made-up base data type for an entity without a file exist there.
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityId + ".xml")) {
            if (in == null) {
                Map<String, String> attrs = new LinkedHashMap<>(Map.of("id", entityId, "kind", "basedata"));
                MainEntityType type = new BasedataEntityType(entityId, attrs);
                type.addProperty(new DynamicProperty("id", "long", Map.of()));
                type.addProperty(new DynamicProperty("number", "text", Map.of()));
                type.addProperty(new DynamicProperty("name", "text", Map.of()));
                return type;
            }
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
            Map<String, String> attrs = attrs(root);
            MainEntityType type = "basedata".equals(attrs.get("kind")) ? new BasedataEntityType(entityId, attrs) : new MainEntityType(entityId, attrs);
            type.addProperty(new DynamicProperty("id", "string".equals(attrs.get("pktype")) ? "text" : "long", Map.of()));
            fill(type, type, root);
            return type;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("bad metadata of " + entityId + ": " + e.getMessage(), e);
        }
    }

    private static void fill(MainEntityType main, DynamicObjectType type, Element el) {
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element c = (Element) n;
            Map<String, String> a = attrs(c);
            String key = a.get("key");
            switch (c.getTagName()) {
                case "field": {
                    String ft = a.getOrDefault("type", "text");
                    DynamicProperty p = "itemclasstype".equals(ft) ? new ItemClassTypeProp(key, a) : new DynamicProperty(key, ft, a);
                    if ("mulbasedata".equals(ft)) {
                        DynamicObjectType rows = new DynamicObjectType(key);
                        rows.setParentType(type);
                        rows.addProperty(new DynamicProperty("id", "long", Map.of()));
                        rows.addProperty(new DynamicProperty("fbasedataid", "basedata", Map.of("ref", a.getOrDefault("ref", ""))));
                        p.setRowType(rows);
                    }
                    type.addProperty(p);
                    break;
                }
                case "entry": {
                    EntryProp p = new EntryProp(key, a);
                    DynamicObjectType rows = new DynamicObjectType(key);
                    rows.setParentType(type);
                    rows.addProperty(new DynamicProperty("id", "long", Map.of()));
                    if ("tree".equals(p.getGrid())) {
                        rows.addProperty(new DynamicProperty("pid", "long", Map.of()));
                    }
                    fill(main, rows, c);
                    p.setRowType(rows);
                    type.addProperty(p);
                    break;
                }
                case "plugin":
                    main.pluginClasses.add(a.get("class"));
                    break;
                case "listplugin":
                    main.listPluginClasses.add(a.get("class"));
                    break;
                case "operation":
                    main.operations.put(key, a);
                    break;
                case "control":
                    main.controlKeys.add(key);
                    break;
                default:
                    throw new IllegalArgumentException("unknown element <" + c.getTagName() + "> in " + main.getName());
            }
        }
    }

    private static Map<String, String> attrs(Element e) {
        Map<String, String> m = new LinkedHashMap<>();
        NamedNodeMap all = e.getAttributes();
        for (int i = 0; i < all.getLength(); i++) {
            m.put(all.item(i).getNodeName(), all.item(i).getNodeValue());
        }
        return m;
    }
}
