// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a field of a type as declared in the metadata, with value conversion.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.ORM;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String fieldType;
    private final Map<String, String> attrs;
    private DynamicObjectType parent;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String fieldType, Map<String, String> attrs) {
        this.name = name;
        this.fieldType = fieldType;
        this.attrs = attrs;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(attrs.get("name"));
    }

    /** text, muilang, integer, long, decimal, amount, boolean, date, combo, basedata, mulbasedata, itemclass, itemclasstype, entry. */
    public String getFieldType() {
        return fieldType;
    }

    public String getRefEntityId() {
        return attrs.get("ref");
    }

    public String getTypeField() {
        return attrs.get("typefield");
    }

    public boolean isMainOrg() {
        return "true".equals(attrs.get("mainorg"));
    }

    public String getDefaultValue() {
        return attrs.get("default");
    }

    /** The field's formula ("a-b-c": fields of its row added or subtracted), or null. */
    public String getFormula() {
        return attrs.get("formula");
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** Row type of an entry or of a mulbasedata field (rows with fbasedataid); null otherwise. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setRowType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** basedata or itemclass: kept as its id under name_id. */
    public boolean isRef() {
        return "basedata".equals(fieldType) || "itemclass".equals(fieldType);
    }

    /** The value a field holds when nothing is set. */
    public Object initialValue() {
        switch (fieldType) {
            case "decimal": case "amount": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "integer": return 0;
            case "long": return 0L;
            case "muilang": return new OrmLocaleValue();
            case "date": return null;
            default: return "";
        }
    }

    /** Converts a raw value (id, number, text, object) to what this field holds. */
    public Object convertValue(Object raw) {
        if (raw instanceof LocaleString && !"muilang".equals(fieldType)) {
            raw = ((LocaleString) raw).getLocaleValue();
        }
        boolean blank = raw == null || raw.toString().trim().isEmpty();
        switch (fieldType) {
            case "basedata":
                return raw instanceof DynamicObject || blank ? (blank ? null : raw) : ORM.load(getRefEntityId(), raw);
            case "itemclass":
                return raw instanceof DynamicObject || blank ? (blank ? null : raw) : ORM.normalizePk(null, raw);
            case "mulbasedata":
                return toRows(raw);
            case "entry":
                return raw;
            case "decimal": case "amount":
                return blank ? BigDecimal.ZERO : raw instanceof BigDecimal ? raw : new BigDecimal(raw.toString().trim());
            case "integer":
                return blank ? 0 : new BigDecimal(raw.toString().trim()).intValue();
            case "long":
                return blank ? 0L : new BigDecimal(raw.toString().trim()).longValue();
            case "boolean":
                return toBoolean(raw);
            case "muilang":
                return new OrmLocaleValue(raw instanceof LocaleString ? ((LocaleString) raw).getLocaleValue() : raw == null ? null : raw.toString());
            case "date":
                return blank ? null : toDate(raw);
            default:
                return raw == null ? null : raw instanceof DynamicObject ? String.valueOf(((DynamicObject) raw).getPkValue()) : raw.toString();
        }
    }

    private DynamicObjectCollection toRows(Object raw) {
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, null);
        Collection<?> items = raw == null ? java.util.List.of() : raw instanceof Collection ? (Collection<?>) raw
                : raw instanceof Object[] ? Arrays.asList((Object[]) raw) : Arrays.asList(raw.toString().split(","));
        for (Object o : items) {
            if (o instanceof DynamicObject && ((DynamicObject) o).getDynamicObjectType() == itemType) {
                rows.add(ORM.copy((DynamicObject) o));
            } else if (o != null && !o.toString().trim().isEmpty()) {
                rows.addNew().set("fbasedataid", o instanceof DynamicObject ? o : o.toString().trim());
            }
        }
        return rows;
    }

    public static boolean toBoolean(Object raw) {
        if (raw instanceof Boolean) {
            return (Boolean) raw;
        }
        if (raw instanceof Number) {
            return ((Number) raw).doubleValue() != 0;
        }
        return raw != null && ("1".equals(raw.toString().trim()) || "true".equalsIgnoreCase(raw.toString().trim()));
    }

    public static Date toDate(Object raw) {
        if (raw instanceof Date) {
            return (Date) raw;
        }
        if (raw instanceof LocalDate) {
            return Date.from(((LocalDate) raw).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (raw instanceof Number) {
            return new Date(((Number) raw).longValue());
        }
        String s = raw.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
