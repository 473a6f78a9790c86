// Stand-in of the host platform (kd.bos.*): the query engine over the entity store (filters, selected fields with aliases, entries, order, top).
package kd.bos.stub.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class EntityQuery {

    /** Query result: column names and rows of values. */
    public static final class Result {
        public final List<String> columns;
        public final List<Object[]> rows;
        public final List<DynamicObject> headers;

        Result(List<String> columns, List<Object[]> rows, List<DynamicObject> headers) {
            this.columns = columns;
            this.rows = rows;
            this.headers = headers;
        }
    }

    /** A header row with one row of each entry it is expanded by. */
    private static final class Ctx {
        final DynamicObject header;
        final Map<String, DynamicObject> entries;

        Ctx(DynamicObject header, Map<String, DynamicObject> entries) {
            this.header = header;
            this.entries = entries;
        }
    }

    private final String entity;
    private final DynamicObjectType type;

    private EntityQuery(String entity) {
        this.entity = entity;
        this.type = EntityMetadataCache.getDataEntityType(entity);
    }

    /** Runs a query: one result row per matching header row and entry row (for entry fields). top <= 0: all. */
    public static Result query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return new EntityQuery(entity).run(selectFields, filters, orderBy, top, false);
    }

    /** The matching header rows of the store (distinct, ordered), as the store's own objects. */
    public static List<DynamicObject> headers(String entity, QFilter[] filters, String orderBy, int top) {
        return new EntityQuery(entity).run("id", filters, orderBy, top, true).headers;
    }

    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject h : headers(entity, filters, orderBy, top)) {
            ids.add(h.getPkValue());
        }
        return ids;
    }

    private Result run(String selectFields, QFilter[] filters, String orderBy, int top, boolean distinctHeaders) {
        List<String[]> selects = parseSelect(selectFields);
        List<String[]> orders = parseOrder(orderBy, selects);
        List<QFilter> fs = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    fs.add(f);
                }
            }
        }
        Set<String> paths = new LinkedHashSet<>();
        if (!distinctHeaders) {
            for (String[] s : selects) {
                paths.add(s[0]);
            }
        }
        for (String[] o : orders) {
            paths.add(o[0]);
        }
        for (QFilter f : fs) {
            collectPaths(f, paths);
        }
        Set<String> prefixes = new LinkedHashSet<>();
        for (String p : paths) {
            String prefix = collectionPrefix(p);
            String[] segs = prefix.isEmpty() ? new String[0] : prefix.split("\\.");
            StringBuilder sb = new StringBuilder();
            for (String s : segs) {
                sb.append(sb.length() == 0 ? "" : ".").append(s);
                prefixes.add(sb.toString());
            }
        }
        List<String> sortedPrefixes = new ArrayList<>(prefixes);
        sortedPrefixes.sort(Comparator.comparingInt(p -> p.split("\\.").length));

        List<Ctx> matched = new ArrayList<>();
        // Every stored row of the entity is scanned and each filter is evaluated in memory, unlike
        // the platform's ORM, which turns the filters into SQL run by the database.
        for (DynamicObject header : EntityStore.rows(entity)) {
            List<Ctx> ctxs = expand(header, sortedPrefixes);
            for (Ctx c : ctxs) {
                boolean ok = true;
                for (QFilter f : fs) {
                    if (!FilterEvaluator.matches(f, path -> resolve(c, path), header.getPkValue())) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    matched.add(c);
                    if (distinctHeaders) {
                        break;
                    }
                }
            }
        }
        if (!orders.isEmpty()) {
            Comparator<Ctx> cmp = null;
            for (String[] o : orders) {
                Comparator<Ctx> c = (a, b) -> FilterEvaluator.compareForSort(resolve(a, o[0]), resolve(b, o[0]));
                if ("desc".equalsIgnoreCase(o[1])) {
                    c = c.reversed();
                }
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            matched.sort(cmp);
        }
        if (top > 0 && matched.size() > top) {
            matched = new ArrayList<>(matched.subList(0, top));
        }
        List<String> columns = new ArrayList<>();
        for (String[] s : selects) {
            columns.add(s[1]);
        }
        List<Object[]> rows = new ArrayList<>();
        List<DynamicObject> headers = new ArrayList<>();
        for (Ctx c : matched) {
            Object[] row = new Object[selects.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = FilterEvaluator.plain(resolve(c, selects.get(i)[0]));
            }
            rows.add(row);
            headers.add(c.header);
        }
        return new Result(columns, rows, headers);
    }

    private void collectPaths(QFilter f, Set<String> paths) {
        if (!f.isJoinSQLFilter() && f.getConstant() == null && f.getProperty() != null) {
            paths.add(normalize(f.getProperty()));
        }
        for (QFilter.QFilterNest n : f.getNests(false)) {
            collectPaths(n.getFilter(), paths);
        }
    }

    /** Selected fields: {path, column name}; "a.b as c" and "a.b c" give column c. */
    private List<String[]> parseSelect(String selectFields) {
        List<String[]> list = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    list.add(new String[] {p.getName(), p.getName()});
                }
            }
            return list;
        }
        for (String item : selectFields.split(",")) {
            String t = item.trim();
            if (t.isEmpty()) {
                continue;
            }
            if ("*".equals(t)) {
                list.addAll(parseSelect("*"));
                continue;
            }
            String[] parts = t.split("\\s+");
            String path = parts[0];
            String alias = parts.length >= 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2] : parts.length == 2 ? parts[1] : path;
            list.add(new String[] {normalize(path), alias});
        }
        return list;
    }

    private List<String[]> parseOrder(String orderBy, List<String[]> selects) {
        List<String[]> list = new ArrayList<>();
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return list;
        }
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String path = parts[0];
            for (String[] s : selects) {
                if (s[1].equalsIgnoreCase(path)) {
                    path = s[0];
                    break;
                }
            }
            list.add(new String[] {normalize(path), parts.length > 1 ? parts[1] : "asc"});
        }
        return list;
    }

    /** A field named without its entry (e.g. "currency" of entry "entryentity") gets the entry's name in front. */
    private String normalize(String path) {
        String first = path.split("\\.")[0];
        String base = first.endsWith("_id") ? first.substring(0, first.length() - 3) : first;
        if ("id".equalsIgnoreCase(first) || type.getProperties().containsKey(first) || type.getProperties().containsKey(base)) {
            return path;
        }
        String entry = findEntryOf(type, first, "");
        return entry == null ? path : entry + "." + path;
    }

    private static String findEntryOf(DynamicObjectType t, String field, String prefix) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                String name = prefix.isEmpty() ? p.getName() : prefix + "." + p.getName();
                if (item.getProperties().containsKey(field)) {
                    return name;
                }
                String deeper = findEntryOf(item, field, name);
                if (deeper != null) {
                    return deeper;
                }
            }
        }
        return null;
    }

    /** The part of a path that walks through entries, e.g. "entryentity" of "entryentity.account.number". */
    private String collectionPrefix(String path) {
        String[] segs = path.split("\\.");
        DynamicObjectType t = type;
        StringBuilder prefix = new StringBuilder();
        for (String seg : segs) {
            IDataEntityProperty p = t.getProperties().get(seg);
            if (!(p instanceof DynamicCollectionProperty)) {
                break;
            }
            prefix.append(prefix.length() == 0 ? "" : ".").append(seg);
            t = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        }
        return prefix.toString();
    }

    private List<Ctx> expand(DynamicObject header, List<String> prefixes) {
        List<Ctx> ctxs = new ArrayList<>();
        ctxs.add(new Ctx(header, new HashMap<>()));
        for (String prefix : prefixes) {
            int dot = prefix.lastIndexOf('.');
            String parentPrefix = dot < 0 ? "" : prefix.substring(0, dot);
            String name = dot < 0 ? prefix : prefix.substring(dot + 1);
            List<Ctx> next = new ArrayList<>();
            for (Ctx c : ctxs) {
                DynamicObject parent = parentPrefix.isEmpty() ? header : c.entries.get(parentPrefix);
                Object rows = parent == null ? null : parent.getValues().get(name);
                if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
                    Map<String, DynamicObject> m = new HashMap<>(c.entries);
                    m.put(prefix, null);
                    next.add(new Ctx(header, m));
                    continue;
                }
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    Map<String, DynamicObject> m = new HashMap<>(c.entries);
                    m.put(prefix, row);
                    next.add(new Ctx(header, m));
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    /** The value of a property path for a header row and its entry rows; references are followed to the stored rows. */
    private Object resolve(Ctx c, String path) {
        String prefix = collectionPrefix(path);
        Object cur;
        String rest;
        if (prefix.isEmpty()) {
            cur = c.header;
            rest = path;
        } else {
            cur = c.entries.get(prefix);
            rest = path.length() > prefix.length() ? path.substring(prefix.length() + 1) : "";
            if (rest.isEmpty()) {
                return cur;
            }
        }
        String[] segs = rest.split("\\.");
        IDataEntityProperty lastProp = null;
        DynamicObject owner = null;
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            if (cur == null) {
                return i == segs.length - 1 && "id".equalsIgnoreCase(seg) ? (Object) 0L : null;
            }
            if (!(cur instanceof DynamicObject)) {
                // a base-data field holding a plain id: the id itself, or the referenced row for deeper fields
                if (i == segs.length - 1 && "id".equalsIgnoreCase(seg) || owner == null) {
                    return i == segs.length - 1 && "id".equalsIgnoreCase(seg) ? cur : null;
                }
                cur = EntityStore.resolveReference(owner.getDynamicObjectType(), segs[i - 1], cur);
                if (cur == null) {
                    return null;
                }
            }
            DynamicObject d = (DynamicObject) cur;
            if (i > 0) {
                d = EntityStore.current(d);
            }
            owner = d;
            lastProp = d.getDynamicObjectType().getProperties().get(seg);
            if ("id".equalsIgnoreCase(seg)) {
                cur = d.getPkValue();
            } else {
                cur = d.getValues().containsKey(seg) || !(lastProp instanceof DynamicCollectionProperty) ? d.get(seg) : null;
            }
        }
        if (cur == null && lastProp instanceof DynamicComplexProperty) {
            return 0L;
        }
        return cur;
    }
}
