// Stand-in for the platform class kd.bos.db.DB: runs SQL on an in-memory H2 database whose tables the store rewrites from the objects it saves.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;

public class DB {
    private static final String URL = "jdbc:h2:mem:kdbos;DB_CLOSE_DELAY=-1;MODE=MySQL";
    private static final Set<String> MADE = new HashSet<>();
    private static Connection conn;

    private static synchronized Connection conn() throws SQLException {
        if (conn == null || conn.isClosed()) {
            conn = DriverManager.getConnection(URL);
        }
        return conn;
    }

    /** Runs the SQL (all tables of the entities read so far exist) and hands the result set to the handler. */
    public static synchronized <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        // The route argument is never read in this stub: every query runs against the one
        // in-memory H2 database, whereas the platform's DB uses the DBRoute to choose which
        // database the SQL runs on.
        try {
            for (MainEntityType t : EntityMetadataCache.loadedTypes()) {
                tables(t);
            }
            try (Statement st = conn().createStatement(); ResultSet rs = st.executeQuery(sql)) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** A table per level that has one: header fid; entry fentryid + fid; sub-entry fdetailid + fentryid. */
    private static List<Object[]> levels(MainEntityType type) {
        List<Object[]> out = new ArrayList<>();
        if (type.getAlias() == null) {
            return out;
        }
        out.add(new Object[]{type.getAlias(), type, "fid", null});
        for (DynamicProperty e : type.getProperties()) {
            if (e instanceof EntryProp && ((EntryProp) e).getTableName() != null) {
                out.add(new Object[]{((EntryProp) e).getTableName(), e.getItemType(), "fentryid", "fid"});
                for (DynamicProperty s : e.getItemType().getProperties()) {
                    if (s instanceof EntryProp && ((EntryProp) s).getTableName() != null) {
                        out.add(new Object[]{((EntryProp) s).getTableName(), s.getItemType(), "fdetailid", "fentryid"});
                    }
                }
            }
        }
        return out;
    }

    /** Column name to SQL type of a level's fields. */
    private static Map<String, String> columns(DynamicObjectType type, String key, String parentKey) {
        Map<String, String> cols = new LinkedHashMap<>();
        String pkSql = "text".equals(type.getPrimaryKey().getFieldType()) ? "VARCHAR(200)" : "BIGINT";
        cols.put(key, pkSql);
        if (parentKey != null) {
            cols.put(parentKey, "BIGINT");
        }
        for (DynamicProperty p : type.getProperties()) {
            String t = p.getFieldType();
            if (!"id".equals(p.getName()) && p.getItemType() == null) {
                cols.put("f" + p.getName(), "decimal".equals(t) || "amount".equals(t) ? "DECIMAL(30,10)"
                        : "integer".equals(t) ? "INT" : "long".equals(t) ? "BIGINT" : "date".equals(t) ? "TIMESTAMP"
                        : "basedata".equals(t) && ORM.emptyPk(p.getRefEntityId()) instanceof Long ? "BIGINT" : "VARCHAR(2000)");
            }
        }
        return cols;
    }

    private static void tables(MainEntityType type) throws SQLException {
        for (Object[] l : levels(type)) {
            String table = (String) l[0];
            Map<String, String> cols = columns((DynamicObjectType) l[1], (String) l[2], (String) l[3]);
            try (Statement st = conn().createStatement()) {
                for (Map.Entry<String, String> c : cols.entrySet()) {
                    if (MADE.add(table + "." + c.getKey())) {
                        st.execute(MADE.add(table) ? "CREATE TABLE IF NOT EXISTS " + table + " (" + c.getKey() + " " + c.getValue() + ")"
                                : "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + c.getKey() + " " + c.getValue());
                    }
                }
            }
        }
    }

    /** Rewrites the rows of a stored object in its entity's tables. */
    public static synchronized void writeRows(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDynamicObjectType();
        if (type.getAlias() == null) {
            return;
        }
        try {
            deleteRows(type, obj.getPkValue());
            insert(type.getAlias(), obj, "fid", null, null);
            for (DynamicProperty e : type.getProperties()) {
                if (!(e instanceof EntryProp) || ((EntryProp) e).getTableName() == null) {
                    continue;
                }
                for (DynamicObject row : obj.getDynamicObjectCollection(e.getName())) {
                    insert(((EntryProp) e).getTableName(), row, "fentryid", "fid", obj.getPkValue());
                    for (DynamicProperty s : row.getDynamicObjectType().getProperties()) {
                        if (s instanceof EntryProp && ((EntryProp) s).getTableName() != null) {
                            for (DynamicObject sub : row.getDynamicObjectCollection(s.getName())) {
                                insert(((EntryProp) s).getTableName(), sub, "fdetailid", "fentryid", row.getPkValue());
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot write " + type.getName() + ": " + e.getMessage(), e);
        }
    }

    private static void insert(String table, DynamicObject o, String key, String parentKey, Object parentPk) throws SQLException {
        Map<String, String> cols = columns(o.getDynamicObjectType(), key, parentKey);
        StringBuilder sql = new StringBuilder("INSERT INTO " + table + " (" + String.join(",", cols.keySet()) + ") VALUES (");
        sql.append("?,".repeat(cols.size() - 1)).append("?)");
        try (PreparedStatement ps = conn().prepareStatement(sql.toString())) {
            int i = 1;
            for (Map.Entry<String, String> c : cols.entrySet()) {
                String field = c.getKey().equals(key) ? "id" : c.getKey().equals(parentKey) ? null : c.getKey().substring(1);
                Object v = field == null ? parentPk : sqlValue(o, field);
                if (v != null && c.getValue().equals("BIGINT") && !v.toString().matches("-?\\d+")) {
                    v = null;
                }
                ps.setObject(i++, v);
            }
            ps.executeUpdate();
        }
    }

    private static Object sqlValue(DynamicObject o, String field) {
        DynamicProperty p = o.getDynamicObjectType().findProperty(field);
        Object v = p.isRef() ? o.get(field + "_id") : o.get(field);
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        return v;
    }

    /** Deletes the rows of one object from its entity's tables. */
    public static synchronized void deleteRows(MainEntityType type, Object pk) {
        List<Object[]> levels = levels(type);
        try {
            tables(type);
            for (int i = levels.size() - 1; i >= 0; i--) {
                Object[] l = levels.get(i);
                String where = l[3] == null ? "fid = ?" : "fid".equals(l[3]) ? "fid = ?"
                        : "fentryid IN (SELECT fentryid FROM " + parentTable(levels, i) + " WHERE fid = ?)";
                try (PreparedStatement ps = conn().prepareStatement("DELETE FROM " + l[0] + " WHERE " + where)) {
                    ps.setObject(1, pk);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot delete " + type.getName() + ": " + e.getMessage(), e);
        }
    }

    private static String parentTable(List<Object[]> levels, int i) {
        while (!"fid".equals(levels.get(i)[3])) {
            i--;
        }
        return (String) levels.get(i)[0];
    }

    /** Drops every table. */
    public static synchronized void reset() {
        MADE.clear();
        try (Statement st = conn().createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
