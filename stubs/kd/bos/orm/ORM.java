// Stand-in for the platform class kd.bos.orm.ORM: the in-memory store (entity id -> objects by id, kept as deep copies), ids, and the demo data file loader.
package kd.bos.orm;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;

public class ORM {
    private static final long FIRST_ID = 1_000_001L;
    private static final Map<String, Map<Object, DynamicObject>> STORE = new LinkedHashMap<>();
    private static long nextId = FIRST_ID;

    public static ORM create() {
        return new ORM();
    }

    /** A new id, unique in the store. */
    public static synchronized long genLongId(Object entityOrType) {
        return nextId++;
    }

    /** The id as the entity keys it: text for pktype="string", else a Long when it is a whole number. */
    public static Object normalizePk(String entityId, Object pk) {
        if (pk == null || pk instanceof DynamicObject) {
            return pk == null ? null : ((DynamicObject) pk).getPkValue();
        }
        if (entityId != null && isStringPk(entityId)) {
            return pk.toString();
        }
        if (pk instanceof Long) {
            return pk;
        }
        String s = pk.toString().trim();
        return s.matches("-?\\d+") ? (Object) Long.parseLong(s) : s;
    }

    private static boolean isStringPk(String entityId) {
        return "text".equals(EntityMetadataCache.getDataEntityType(entityId).getPrimaryKey().getFieldType());
    }

    /** The id of "no object": "" for pktype="string", else 0L. */
    public static Object emptyPk(String entityId) {
        return entityId != null && !entityId.isEmpty() && isStringPk(entityId) ? "" : (Object) 0L;
    }

    public static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk.toString().trim()) || pk instanceof Number && ((Number) pk).longValue() == 0;
    }

    public static DynamicObject copy(DynamicObject obj) {
        return obj == null ? null : obj.copy();
    }

    /** Stores a deep copy; the object and its new rows get ids; rewrites the entity's tables. Returns the pk. */
    public static synchronized Object store(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (type.getParentType() != null) {
            throw new IllegalArgumentException("only a whole bill or base data can be stored, not a row of " + type.getName());
        }
        assignIds(obj);
        Object pk = normalizePk(type.getName(), obj.getPkValue());
        DynamicObject copy = obj.copy();
        STORE.computeIfAbsent(type.getName(), k -> new LinkedHashMap<>()).put(pk, copy);
        obj.getDataEntityState().setFromDatabase(true);
        DB.writeRows(copy);
        return pk;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (isEmptyPk(pk)) {
            long id = genLongId(obj.getDynamicObjectType());
            obj.set("id", "text".equals(obj.getDynamicObjectType().getPrimaryKey().getFieldType()) ? String.valueOf(id) : (Object) id);
        } else if (pk instanceof Number && ((Number) pk).longValue() >= nextId) {
            nextId = ((Number) pk).longValue() + 1;
        }
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p.getItemType() != null) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy of the stored object, or null. */
    public static synchronized DynamicObject load(String entityId, Object pk) {
        Map<Object, DynamicObject> all = STORE.get(entityId);
        DynamicObject o = all == null || pk == null ? null : all.get(normalizePk(entityId, pk));
        return o == null ? null : fromStore(o);
    }

    private static DynamicObject fromStore(DynamicObject o) {
        DynamicObject c = o.copy();
        c.getDataEntityState().setFromDatabase(true);
        return c;
    }

    /** Deep copies of all stored objects of the entity, in the order first stored. */
    public static synchronized List<DynamicObject> loadAll(String entityId) {
        List<DynamicObject> list = new ArrayList<>();
        STORE.getOrDefault(entityId, Map.of()).values().forEach(o -> list.add(fromStore(o)));
        return list;
    }

    public static synchronized void remove(String entityId, Object pk) {
        Map<Object, DynamicObject> all = STORE.get(entityId);
        if (all != null && all.remove(normalizePk(entityId, pk)) != null) {
            DB.deleteRows(EntityMetadataCache.getDataEntityType(entityId), normalizePk(entityId, pk));
        }
    }

    /** Empties the store and the database and clears the request context. */
    public static synchronized void reset() {
        STORE.clear();
        nextId = FIRST_ID;
        DB.reset();
        RequestContext.get().setCurrUserId(0L);
        RequestContext.get().setOrgId(0L);
    }

    public static void loadDataFile(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            loadDataFile(in);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
    }

    /**
     * Reads a data file: root {@code <data user=".." org="..">}, each child an object of the entity it is named
     * after, attributes its fields (references by id, mulbasedata as ids joined by commas), nested elements rows of
     * the entry they are named after.
     */
    public static void loadDataFile(InputStream in) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("bad data file: " + e.getMessage(), e);
        }
        if (!root.getAttribute("user").isEmpty()) {
            RequestContext.get().setCurrUserId(Long.parseLong(root.getAttribute("user")));
        }
        if (!root.getAttribute("org").isEmpty()) {
            RequestContext.get().setOrgId(Long.parseLong(root.getAttribute("org")));
        }
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(((Element) n).getTagName()));
                fill(obj, (Element) n);
                store(obj);
            }
        }
    }

    private static void fill(DynamicObject obj, Element el) {
        DynamicObjectType type = obj.getDynamicObjectType();
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String key = attrs.item(i).getNodeName();
            String value = attrs.item(i).getNodeValue();
            DynamicProperty p = type.findProperty(key);
            if ("id".equals(key)) {
                obj.set(key, normalizePk(type.getParentType() == null ? type.getName() : null, value));
            } else if (p == null) {
                obj.set(key, value);
            } else if (p.isRef() || "mulbasedata".equals(p.getFieldType())) {
                obj.set(key, value);
            } else {
                obj.set(key, p.convertValue(value));
            }
        }
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String entry = ((Element) n).getTagName();
                DynamicProperty p = type.findProperty(entry);
                if (p == null || !"entry".equals(p.getFieldType())) {
                    throw new IllegalArgumentException(entry + " is not an entry of " + type.getName());
                }
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
                fill(rows.addNew(), (Element) n);
            }
        }
    }
}
