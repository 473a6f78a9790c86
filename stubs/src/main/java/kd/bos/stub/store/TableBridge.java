// Stand-in of the host platform (kd.bos.*): keeps entities and their H2 tables in step (resources dbschema/entities.properties: entity=table, entity.entry=table).
package kd.bos.stub.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Column naming: fid = id, f&lt;field&gt; = field, f&lt;field&gt;id = id of base data field &lt;field&gt;; multi-language texts
 * in &lt;table&gt;_l (fpkid, fid, flocaleid, f&lt;field&gt;); entry tables: fentryid = row id, fid = header id, fseq = seq.
 * Store writes go to the tables; before the store is read, table rows changed by SQL are read back into it.
 */
final class TableBridge {

    private static final String LOCALE = "zh_CN";
    private static final String RESOURCE = "dbschema/entities.properties";

    private static Map<String, String> tables;
    private static final Map<String, Map<String, String>> ENTRIES = new HashMap<>();
    private static final Map<String, Map<String, String>> COLUMNS = new HashMap<>();
    private static final Map<String, Long> SYNCED = new HashMap<>();

    private TableBridge() {
    }

    private static synchronized void loadMappings() {
        if (tables != null) {
            return;
        }
        Map<String, String> t = new HashMap<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = TableBridge.class.getClassLoader();
            }
            for (URL url : Collections.list(cl.getResources(RESOURCE))) {
                Properties p = new Properties();
                try (InputStream in = url.openStream()) {
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                for (String key : p.stringPropertyNames()) {
                    String table = p.getProperty(key).trim();
                    int dot = key.indexOf('.');
                    if (dot < 0) {
                        t.put(key.trim(), table);
                    } else {
                        ENTRIES.computeIfAbsent(key.substring(0, dot).trim(), k -> new LinkedHashMap<>())
                                .put(key.substring(dot + 1).trim(), table);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        }
        tables = t;
    }

    static Set<String> mappedEntities() {
        loadMappings();
        return tables.keySet();
    }

    static boolean mapped(String entity) {
        loadMappings();
        return tables.containsKey(entity);
    }

    /** Forgets what is known of the tables (after the database was reset). */
    static synchronized void forgetTables() {
        COLUMNS.clear();
        SYNCED.clear();
    }

    /** Column name (lower case) -> data type of a table; empty when the table doesn't exist. */
    private static Map<String, String> columns(Connection conn, String table) throws SQLException {
        Map<String, String> cols = COLUMNS.get(table);
        if (cols != null) {
            return cols;
        }
        cols = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = ? ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, table.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    cols.put(rs.getString(1).toLowerCase(), rs.getString(2).toUpperCase());
                }
            }
        }
        COLUMNS.put(table, cols);
        return cols;
    }

    // ---------------------------------------------------------------- store -> table

    static synchronized void writeOut(String entity, DynamicObject row) {
        if (!mapped(entity)) {
            return;
        }
        String table = tables.get(entity);
        try (Connection conn = H2Database.connect()) {
            writeRow(conn, table, row, null, null);
            writeLocale(conn, table, row);
            for (Map.Entry<String, String> e : ENTRIES.getOrDefault(entity, Collections.emptyMap()).entrySet()) {
                exec(conn, "DELETE FROM " + e.getValue() + " WHERE fid = ?", row.getPkValue());
                Object rows = row.getValues().get(e.getKey());
                if (rows instanceof DynamicObjectCollection) {
                    for (DynamicObject entryRow : (DynamicObjectCollection) rows) {
                        writeRow(conn, e.getValue(), entryRow, row.getPkValue(), "fentryid");
                    }
                }
            }
            SYNCED.put(entity, H2Database.writeCount());
        } catch (SQLException e) {
            throw new IllegalStateException("cannot write " + entity + " into " + table + ": " + e.getMessage(), e);
        }
    }

    static synchronized void deleteOut(String entity, Collection<?> ids) {
        if (!mapped(entity)) {
            return;
        }
        String table = tables.get(entity);
        try (Connection conn = H2Database.connect()) {
            for (Object id : ids) {
                exec(conn, "DELETE FROM " + table + " WHERE fid = ?", id);
                if (!columns(conn, table + "_l").isEmpty()) {
                    exec(conn, "DELETE FROM " + table + "_l WHERE fid = ?", id);
                }
                for (String entryTable : ENTRIES.getOrDefault(entity, Collections.emptyMap()).values()) {
                    exec(conn, "DELETE FROM " + entryTable + " WHERE fid = ?", id);
                }
            }
            SYNCED.put(entity, H2Database.writeCount());
        } catch (SQLException e) {
            throw new IllegalStateException("cannot delete " + entity + " from " + table + ": " + e.getMessage(), e);
        }
    }

    private static void exec(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    /** Writes (merges) one row: header row (pkColumn null: fid) or entry row (fentryid, fid = parent id). */
    private static void writeRow(Connection conn, String table, DynamicObject row, Object parentId, String pkColumn)
            throws SQLException {
        Map<String, String> cols = columns(conn, table);
        if (cols.isEmpty()) {
            throw new SQLException("table " + table + " does not exist");
        }
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, String> c : cols.entrySet()) {
            String col = c.getKey();
            Object[] v;
            if (pkColumn == null && "fid".equals(col) || pkColumn != null && pkColumn.equals(col)) {
                v = new Object[] {row.getPkValue()};
            } else if (pkColumn != null && "fid".equals(col)) {
                v = new Object[] {parentId};
            } else {
                v = fieldValue(row, col);
            }
            if (v != null) {
                names.add(col);
                values.add(toColumn(v[0], c.getValue()));
            }
        }
        String key = pkColumn == null ? "fid" : pkColumn;
        StringBuilder sql = new StringBuilder("MERGE INTO ").append(table).append(" (").append(String.join(", ", names))
                .append(") KEY (").append(key).append(") VALUES (");
        for (int i = 0; i < names.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        exec(conn, sql.append(')').toString(), values.toArray());
    }

    /** The value for column f&lt;x&gt; as a one-element array, or null when the row has no such field. */
    private static Object[] fieldValue(DynamicObject row, String col) {
        if (!col.startsWith("f") || col.length() < 2) {
            return null;
        }
        String x = col.substring(1);
        Map<String, Object> values = row.getValues();
        if ("seq".equals(x) && values.containsKey("seq")) {
            return new Object[] {values.get("seq")};
        }
        if (x.endsWith("id") && x.length() > 2) {
            if (values.containsKey(x + "_id")) { // a base-data field named f<x> itself (accounttableid), held by id
                return new Object[] {values.get(x + "_id") == null ? 0L : values.get(x + "_id")};
            }
            String base = x.substring(0, x.length() - 2);
            Object ref = values.get(base);
            if (ref instanceof DynamicObject) {
                return new Object[] {((DynamicObject) ref).getPkValue()};
            }
            // an empty base-data reference is stored as 0, as the host's ORM does
            if (values.containsKey(base + "_id")) {
                Object id = values.get(base + "_id");
                return new Object[] {id == null ? 0L : id};
            }
            if (!hasKey(values, x) && values.containsKey(base) && (ref == null || ref instanceof Number)) {
                // a base-data field holding a plain id
                return new Object[] {ref == null ? 0L : ref};
            }
            if (!hasKey(values, x) && row.getDynamicObjectType().getProperties().get(base) instanceof DynamicComplexProperty) {
                return new Object[] {0L};
            }
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(x) && !(e.getValue() instanceof DynamicObjectCollection)) {
                return new Object[] {e.getValue()};
            }
        }
        return null;
    }

    private static Object toColumn(Object v, String dataType) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        } else if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        boolean text = dataType.startsWith("CHAR") || dataType.contains("VARCHAR") || dataType.startsWith("CHARACTER");
        if (v instanceof Boolean) {
            return text ? ((Boolean) v ? "1" : "0") : (Object) ((Boolean) v ? 1 : 0);
        }
        if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Character) {
            v = v.toString();
        }
        boolean number = dataType.contains("INT") || dataType.startsWith("NUMERIC") || dataType.startsWith("DECIMAL")
                || dataType.startsWith("DOUBLE") || dataType.startsWith("REAL");
        if (number && v instanceof String) {
            String t = ((String) v).trim();
            return t.matches("-?\\d+(\\.\\d+)?") ? t : null;
        }
        if (text && v != null && !(v instanceof String)) {
            return v.toString();
        }
        return v;
    }

    private static void writeLocale(Connection conn, String table, DynamicObject row) throws SQLException {
        String lt = table + "_l";
        Map<String, String> cols = columns(conn, lt);
        if (cols.isEmpty()) {
            return;
        }
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, String> c : cols.entrySet()) {
            String col = c.getKey();
            if ("fpkid".equals(col) || "fid".equals(col) || "flocaleid".equals(col)) {
                continue;
            }
            Object[] v = fieldValue(row, col);
            if (v != null) {
                names.add(col);
                values.add(toColumn(v[0], c.getValue()));
            }
        }
        if (names.isEmpty()) {
            return;
        }
        exec(conn, "DELETE FROM " + lt + " WHERE fid = ? AND flocaleid = ?", row.getPkValue(), LOCALE);
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(lt).append(" (fpkid, fid, flocaleid");
        for (String n : names) {
            sql.append(", ").append(n);
        }
        sql.append(") VALUES (?, ?, ?");
        for (int i = 0; i < names.size(); i++) {
            sql.append(", ?");
        }
        List<Object> all = new ArrayList<>();
        all.add(UUID.randomUUID().toString().substring(0, 36));
        all.add(row.getPkValue());
        all.add(LOCALE);
        all.addAll(values);
        exec(conn, sql.append(')').toString(), all.toArray());
    }

    // ---------------------------------------------------------------- table -> store

    /** Reads the table rows into the store when SQL has written to the database since the last read. */
    static synchronized void syncIn(String entity, Map<Object, DynamicObject> store, DynamicObjectType type) {
        if (!mapped(entity)) {
            return;
        }
        long count = H2Database.writeCount();
        Long last = SYNCED.get(entity);
        if (last != null && last == count) {
            return;
        }
        String table = tables.get(entity);
        try (Connection conn = H2Database.connect()) {
            List<Map<String, Object>> rows = select(conn, "SELECT * FROM " + table);
            Map<Object, Map<String, Object>> locale = new HashMap<>();
            if (!columns(conn, table + "_l").isEmpty()) {
                for (Map<String, Object> l : select(conn, "SELECT * FROM " + table + "_l WHERE flocaleid = '" + LOCALE + "'")) {
                    locale.put(EntityStore.key(l.get("fid")), l);
                }
            }
            Map<String, Map<Object, List<Map<String, Object>>>> entryRows = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : ENTRIES.getOrDefault(entity, Collections.emptyMap()).entrySet()) {
                Map<Object, List<Map<String, Object>>> byParent = new HashMap<>();
                for (Map<String, Object> r : select(conn, "SELECT * FROM " + e.getValue() + " ORDER BY fid, fseq")) {
                    byParent.computeIfAbsent(EntityStore.key(r.get("fid")), k -> new ArrayList<>()).add(r);
                }
                entryRows.put(e.getKey(), byParent);
            }
            Set<Object> seen = new HashSet<>();
            synchronized (store) {
                for (Map<String, Object> r : rows) {
                    Object id = EntityStore.key(r.get("fid"));
                    seen.add(id);
                    DynamicObject obj = store.get(id);
                    if (obj == null) {
                        obj = new DynamicObject(type);
                        store.put(id, obj);
                    }
                    apply(obj, r, "fid");
                    Map<String, Object> l = locale.get(id);
                    if (l != null) {
                        applyLocale(obj, l);
                    }
                    for (Map.Entry<String, Map<Object, List<Map<String, Object>>>> e : entryRows.entrySet()) {
                        applyEntry(obj, e.getKey(), e.getValue().getOrDefault(id, Collections.emptyList()));
                    }
                }
                store.keySet().removeIf(id -> !seen.contains(id));
            }
            SYNCED.put(entity, count);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read " + entity + " from " + table + ": " + e.getMessage(), e);
        }
    }

    private static List<Map<String, Object>> select(Connection conn, String sql) throws SQLException {
        List<Map<String, Object>> list = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    if (v instanceof String && md.getColumnTypeName(i).toUpperCase().startsWith("CHARACTER")
                            && !md.getColumnTypeName(i).toUpperCase().contains("VARYING")) {
                        v = ((String) v).replaceAll("\\s+$", "");
                    }
                    m.put(md.getColumnLabel(i).toLowerCase(), v);
                }
                list.add(m);
            }
        }
        return list;
    }

    private static void applyEntry(DynamicObject obj, String entryKey, List<Map<String, Object>> rows) {
        DynamicObjectCollection col = obj.getDynamicObjectCollection(entryKey);
        Map<Object, DynamicObject> existing = new HashMap<>();
        for (DynamicObject r : col) {
            existing.put(EntityStore.key(r.getPkValue()), r);
        }
        List<DynamicObject> rebuilt = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            DynamicObject entryRow = existing.get(EntityStore.key(r.get("fentryid")));
            if (entryRow == null) {
                entryRow = new DynamicObject(col.getDynamicObjectType());
                entryRow.getValues().put("id", r.get("fentryid"));
            }
            Map<String, Object> cols = new LinkedHashMap<>(r);
            cols.remove("fid");
            cols.remove("fentryid");
            apply(entryRow, cols, null);
            rebuilt.add(entryRow);
        }
        col.clear();
        col.addAll(rebuilt);
    }

    private static void applyLocale(DynamicObject obj, Map<String, Object> l) {
        for (Map.Entry<String, Object> c : l.entrySet()) {
            String col = c.getKey();
            if ("fpkid".equals(col) || "fid".equals(col) || "flocaleid".equals(col) || !col.startsWith("f")) {
                continue;
            }
            String field = col.substring(1);
            if (c.getValue() == null && !hasField(obj, field)) {
                continue;
            }
            Object cur = obj.getValues().get(field);
            LocaleString ls = new LocaleString();
            if (cur instanceof ILocaleString) {
                ls.putAll((ILocaleString) cur);
            }
            ls.setLocaleValue(c.getValue() == null ? null : c.getValue().toString());
            put(obj, field, ls);
        }
    }

    /** Puts the columns of a table row into an entity row (see the naming above). */
    private static void apply(DynamicObject obj, Map<String, Object> row, String pkColumn) {
        Map<String, Object> values = obj.getValues();
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> c : row.entrySet()) {
            String col = c.getKey();
            Object v = c.getValue();
            if (col.equals(pkColumn)) {
                values.put("id", v);
                continue;
            }
            if (!col.startsWith("f") || col.length() < 2) {
                continue;
            }
            String x = col.substring(1);
            if (v == null && !hasField(obj, x)) {
                continue;
            }
            if (x.endsWith("id") && x.length() > 2) {
                String base = x.substring(0, x.length() - 2);
                IDataEntityProperty baseProp = type.getProperties().get(base);
                Object cur = values.get(base);
                if (baseProp instanceof DynamicComplexProperty || cur instanceof DynamicObject || values.containsKey(base + "_id")) {
                    // a base-data reference: keep the loaded row when it is the same id
                    if (!(cur instanceof DynamicObject) || !FilterEvaluator.valueEquals(((DynamicObject) cur).getPkValue(), v)) {
                        values.remove(base);
                        values.put(base + "_id", v);
                    }
                    if (hasKey(values, x)) {
                        // a column first read under both names (<x>id and <x>_id) stays the same under both
                        put(obj, x, v);
                    }
                } else if (hasKey(values, x) || type.getProperties().containsKey(x)) {
                    put(obj, x, v);
                } else if (values.containsKey(base) || baseProp != null) {
                    // a base-data field holding a plain id
                    put(obj, base, v);
                } else {
                    put(obj, x, v);
                    values.put(base + "_id", v);
                }
                continue;
            }
            put(obj, x, v);
        }
    }

    private static boolean hasKey(Map<String, Object> values, String field) {
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(field)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the row holds the field (as a value, or as a base data reference for f&lt;field&gt;id). */
    private static boolean hasField(DynamicObject obj, String x) {
        Map<String, Object> values = obj.getValues();
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(x)) {
                return true;
            }
        }
        if (x.endsWith("id") && x.length() > 2) {
            String base = x.substring(0, x.length() - 2);
            return values.containsKey(base) || values.containsKey(base + "_id");
        }
        return false;
    }

    /** Puts a column value, keeping the kind of value the field had (booleans, multi-language texts). */
    private static void put(DynamicObject obj, String field, Object v) {
        Map<String, Object> values = obj.getValues();
        String key = field;
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(field)) {
                key = k;
                break;
            }
        }
        Object cur = values.get(key);
        IDataEntityProperty prop = obj.getDynamicObjectType().getProperties().get(key);
        Class<?> kind = cur != null ? cur.getClass() : prop != null ? prop.getPropertyType() : null;
        if (kind != null && Boolean.class.isAssignableFrom(kind) && v != null) {
            v = DynamicObject.toBoolean(v);
        } else if (cur instanceof ILocaleString && !(v instanceof ILocaleString)) {
            LocaleString ls = new LocaleString();
            ls.putAll((ILocaleString) cur);
            ls.setLocaleValue(v == null ? null : v.toString());
            v = ls;
        } else if (cur instanceof Long && v instanceof Number) {
            v = ((Number) v).longValue();
        } else if (cur instanceof Integer && v instanceof Number) {
            v = ((Number) v).intValue();
        }
        values.put(key, v);
        obj.getDynamicObjectType().learnProperty(key, v);
    }
}
