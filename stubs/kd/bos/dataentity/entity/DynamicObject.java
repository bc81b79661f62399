// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObject: values by key, typed by a DynamicObjectType; references kept by id (key_id) and loaded from the store on first use.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, DynamicObject> refs = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            String key = p.getName();
            if (p.isRef()) {
                if (p.getDefaultValue() != null) {
                    set(key, p.getDefaultValue());
                }
            } else if (p.getItemType() != null) {
                values.put(key, new DynamicObjectCollection(p.getItemType(), this));
            } else {
                values.put(key, p.getDefaultValue() != null ? p.convertValue(p.getDefaultValue()) : p.initialValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The object that owns this entry row; null for a bill or base data. */
    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String key) {
        return type.findProperty(key) != null;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    private DynamicProperty refOfIdKey(String key) {
        DynamicProperty p = key.endsWith("_id") ? type.findProperty(key.substring(0, key.length() - 3)) : null;
        return p != null && p.isRef() ? p : null;
    }

    private Object refId(DynamicProperty p) {
        Object id = values.get(p.getName() + "_id");
        return id != null ? id : ORM.emptyPk("basedata".equals(p.getFieldType()) ? p.getRefEntityId() : null);
    }

    public Object get(String key) {
        DynamicProperty p = type.findProperty(key);
        if (p == null) {
            DynamicProperty r = refOfIdKey(key);
            return r != null ? refId(r) : values.get(key);
        }
        if (p.isRef()) {
            DynamicObject cached = refs.get(key);
            Object id = values.get(key + "_id");
            if (cached != null || ORM.isEmptyPk(id)) {
                return cached;
            }
            // an entry row's itemclass may name a type field of its owner
            String entity = "basedata".equals(p.getFieldType()) ? p.getRefEntityId()
                    : (type.findProperty(p.getTypeField()) == null && parent != null ? parent : this).getString(p.getTypeField());
            DynamicObject loaded = entity == null || entity.isEmpty() ? null : ORM.load(entity, id);
            if (loaded != null) {
                refs.put(key, loaded);
            }
            return loaded;
        }
        if (p.getItemType() != null && values.get(key) == null) {
            values.put(key, new DynamicObjectCollection(p.getItemType(), this));
        }
        return values.get(key);
    }

    /** Stores the value as given; on a reference a DynamicObject also sets key_id, any other value is taken as the id. */
    public void set(String key, Object value) {
        DynamicProperty p = type.findProperty(key);
        DynamicProperty r = p == null ? refOfIdKey(key) : p.isRef() ? p : null;
        if (r != null) {
            refs.remove(r.getName());
            Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            if (value instanceof DynamicObject && p != null) {
                refs.put(key, (DynamicObject) value);
            }
            boolean blank = id == null || id.toString().trim().isEmpty();
            values.put(r.getName() + "_id", blank ? null
                    : ORM.normalizePk("basedata".equals(r.getFieldType()) ? r.getRefEntityId() : null, id));
        } else if (p != null && p.getItemType() != null) {
            DynamicObjectCollection rows = (DynamicObjectCollection) get(key);
            if (value != rows) {
                Object v = "mulbasedata".equals(p.getFieldType()) && !(value instanceof DynamicObjectCollection
                        && ((DynamicObjectCollection) value).getDynamicObjectType() == p.getItemType()) ? p.convertValue(value) : value;
                rows.clear();
                if (v instanceof Collection) {
                    for (Object o : (Collection<?>) v) {
                        rows.add((DynamicObject) o);
                    }
                }
            }
        } else {
            values.put(key, value);
        }
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    /** The value of a field or of a reference's id without loading the referenced object. */
    private Object raw(String key) {
        DynamicProperty p = type.findProperty(key);
        return p != null && p.isRef() ? refId(p) : get(key);
    }

    public String getString(String key) {
        Object v = get(key);
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = raw(key);
        return v == null || v.toString().trim().isEmpty() ? BigDecimal.ZERO
                : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public long getLong(String key) {
        Object v = raw(key);
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v instanceof Number ? ((Number) v).longValue() : getBigDecimal(key).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        return DynamicProperty.toBoolean(get(key));
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v == null || v.toString().isEmpty() ? null : DynamicProperty.toDate(v);
    }

    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    /** Deep copy: rows and texts are copied, references keep only their id. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        c.state.setFromDatabase(state.getFromDatabase());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                Object own = c.values.get(e.getKey());
                DynamicObjectCollection rows = own instanceof DynamicObjectCollection ? (DynamicObjectCollection) own
                        : new DynamicObjectCollection(src.getDynamicObjectType(), c);
                rows.clear();
                for (DynamicObject row : src) {
                    rows.add(row.copy());
                }
                c.values.put(e.getKey(), rows);
                continue;
            }
            if (v instanceof LocaleString) {
                v = v instanceof OrmLocaleValue ? new OrmLocaleValue(((LocaleString) v).getLocaleValue()) : new LocaleString(((LocaleString) v).getLocaleValue());
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).copy();
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
