// Stand-in of the host platform (kd.bos.*): the in-memory full-text index behind FullTextUpdater and FullTextQuery: documents by entity name and primary key.
package kd.bos.fulltext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MemoryFullTextIndex {

    /** entity name -> primary key -> field values (the key is also kept under "id" unless a field has that name). */
    private static final Map<String, Map<Object, Map<String, Object>>> DOCS = new LinkedHashMap<>();

    private MemoryFullTextIndex() {
    }

    /** Creates the entity's index; any field of a document can be searched, so the properties need no keeping. */
    static synchronized void addProperty(String entity, MatchProperty[] properties) {
        DOCS.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    static synchronized void insert(String entity, BatchValue[] values) {
        Map<Object, Map<String, Object>> docs = DOCS.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        for (BatchValue value : values) {
            Map<String, Object> row = new LinkedHashMap<>();
            if (value.getValues() != null) {
                for (Map.Entry<String, Object> e : value.getValues().entrySet()) {
                    row.put(e.getKey(), plain(e.getValue()));
                }
            }
            row.putIfAbsent("id", value.getId());
            docs.put(key(value.getId()), row);
        }
    }

    static synchronized void delete(String entity, Object[] pks) {
        Map<Object, Map<String, Object>> docs = DOCS.get(entity);
        if (docs != null && pks != null) {
            for (Object pk : pks) {
                docs.remove(key(pk));
            }
        }
    }

    static synchronized void deleteAll(String entity) {
        Map<Object, Map<String, Object>> docs = DOCS.get(entity);
        if (docs != null) {
            docs.clear();
        }
    }

    /** The entities that have an index. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(DOCS.keySet());
    }

    /** The documents that pass the filter, sorted ("prop [asc|desc]"), one 1-based page of them. */
    static synchronized List<FTRowData> search(String entity, String selectFields, FTFilter filter, String[] sorts,
            int page, int pageSize) {
        Map<Object, Map<String, Object>> docs = DOCS.get(entity);
        List<Map<String, Object>> hits = new ArrayList<>();
        if (docs != null) {
            for (Map<String, Object> row : docs.values()) {
                if (filter == null || filter.test(row)) {
                    hits.add(row);
                }
            }
        }
        Comparator<Map<String, Object>> order = null;
        if (sorts != null) {
            for (String sort : sorts) {
                if (sort == null || sort.trim().isEmpty()) {
                    continue;
                }
                String[] parts = sort.trim().split("\\s+");
                String prop = parts[0];
                boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
                Comparator<Map<String, Object>> c = (a, b) -> FTFilter.compare(a.get(prop), b.get(prop));
                if (desc) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
        }
        if (order != null) {
            hits.sort(order);
        }
        String[] fields = selectFields == null || selectFields.trim().isEmpty() ? null : selectFields.split(",");
        int from = (Math.max(1, page) - 1) * pageSize;
        List<FTRowData> result = new ArrayList<>();
        for (int i = from; i < hits.size() && i < from + pageSize; i++) {
            Map<String, Object> row = hits.get(i);
            Map<String, Object> selected = new LinkedHashMap<>();
            if (fields == null) {
                selected.putAll(row);
            } else {
                for (String f : fields) {
                    selected.put(f.trim(), row.get(f.trim()));
                }
            }
            result.add(new FTRowData(row.get("id"), selected));
        }
        return result;
    }

    /** An FTValue is kept as its single value (or its values when it has several). */
    private static Object plain(Object value) {
        if (value instanceof FTValue) {
            Object[] vs = ((FTValue) value).getValues();
            return vs.length == 1 ? vs[0] : vs;
        }
        return value;
    }

    /** Keys compare by value: numbers by their long value, anything else by its text. */
    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        return pk == null ? null : pk.toString();
    }
}
