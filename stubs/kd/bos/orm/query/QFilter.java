// Stand-in for the platform class kd.bos.orm.query.QFilter: a condition on a property path, with and/or chains, tested on objects in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Adds a condition that must hold too; returns this filter. */
    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object passes: this condition, then each and/or in order. */
    public boolean test(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, property.trim().split("\\."), 0, found);
        boolean ok = found.stream().anyMatch(this::matches);
        for (Object[] nest : nests) {
            ok = "and".equals(nest[0]) ? ok && ((QFilter) nest[1]).test(obj) : ok || ((QFilter) nest[1]).test(obj);
        }
        return ok;
    }

    /** Every value a path names: entry fields give one value per row, references their id. */
    private static void collect(DynamicObject obj, String[] path, int i, List<Object> out) {
        DynamicObjectType type = obj.getDynamicObjectType();
        String key = path[i];
        boolean last = i == path.length - 1;
        DynamicProperty p = type.findProperty(key);
        if (p == null && !"id".equals(key)) {
            for (DynamicProperty e : type.getProperties()) {
                if ("entry".equals(e.getFieldType()) && e.getItemType().findPropertyDeep(key) != null) {
                    for (DynamicObject row : obj.getDynamicObjectCollection(e.getName())) {
                        collect(row, path, i, out);
                    }
                    return;
                }
            }
        }
        if (p != null && p.getItemType() != null) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
            for (DynamicObject row : rows) {
                if (last) {
                    out.add(row.get("mulbasedata".equals(p.getFieldType()) ? "fbasedataid_id" : "id"));
                } else {
                    collect(row, path, i + 1, out);
                }
            }
        } else if (p != null && p.isRef() && (last || path.length == i + 2 && "id".equals(path[i + 1]))) {
            out.add(obj.get(key + "_id"));
        } else if (last) {
            out.add(obj.get(key));
        } else {
            Object next = obj.get(key);
            if (next instanceof DynamicObject) {
                collect((DynamicObject) next, path, i + 1, out);
            }
        }
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=": return same(v, value);
            case "!=": case "<>": return !same(v, value);
            case "in": return values().stream().anyMatch(x -> same(v, x));
            case "not in": return values().stream().noneMatch(x -> same(v, x));
            default:
                Integer c = compare(v, value);
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    // Operators such as like, which the platform filter supports, throw here.
                    default: throw new IllegalArgumentException("unknown operator " + cp);
                }
        }
    }

    private Collection<?> values() {
        return value instanceof Collection ? (Collection<?>) value : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(((String) v).trim()) : null;
    }

    /** Numbers by value whatever their type, booleans against "1"/"true", objects by id, "" like null. */
    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicProperty.toBoolean(a) == DynamicProperty.toBoolean(b);
        }
        Integer c = compare(a, b);
        if (c != null) {
            return c == 0;
        }
        return (a == null ? "" : a.toString()).equals(b == null ? "" : b.toString());
    }

    private static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a instanceof String && b instanceof String ? ((String) a).compareTo((String) b) : null;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(n -> s.append(" ").append(n[0]).append(" (").append(n[1]).append(")"));
        return s.toString();
    }
}
