// Stand-in of the host platform (kd.bos.*): the one in-memory entity store (entity id -> rows keyed by id) behind the data helpers.
package kd.bos.stub.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * How a test uses it: {@code EntityStore.put("bd_accounttable", row)} (or save through SaveServiceHelper),
 * {@code EntityStore.rows("bd_accounttable")} to read what is stored, {@code EntityStore.reset()} between tests
 * (clears all entities; {@code H2Database.reset()} clears the SQL tables).
 */
public final class EntityStore {

    private static final Map<String, Map<Object, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private EntityStore() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Forgets all stored rows of all entities and empties the H2 database (its schema runs again on next use). */
    public static void reset() {
        DATA.clear();
        H2Database.reset();
    }

    /** A new empty row of an entity. */
    public static DynamicObject newRow(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Stores a copy of the row (ids are given to the row and its entry rows where missing); returns the row. */
    public static DynamicObject put(String entity, DynamicObject row) {
        save(entity, row);
        return row;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, e -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** The stored rows of an entity (the store's own objects: read them, don't change them). */
    public static List<DynamicObject> rows(String entity) {
        sync(entity);
        Map<Object, DynamicObject> t = DATA.get(entity);
        if (t == null) {
            return new ArrayList<>();
        }
        synchronized (t) {
            return new ArrayList<>(t.values());
        }
    }

    /** The entities the store holds rows of (and those kept in tables). */
    public static java.util.Set<String> entityNames() {
        java.util.Set<String> names = new java.util.TreeSet<>(DATA.keySet());
        names.addAll(TableBridge.mappedEntities());
        return names;
    }

    /** Reads rows that SQL changed in the entity's table (if it has one) into the store. */
    private static void sync(String entity) {
        if (entity != null && TableBridge.mapped(entity)) {
            TableBridge.syncIn(entity, table(entity), EntityMetadataCache.getDataEntityType(entity));
        }
    }

    /** The stored row (the store's own object) or null. */
    public static DynamicObject find(String entity, Object id) {
        sync(entity);
        Map<Object, DynamicObject> t = DATA.get(entity);
        return t == null || id == null ? null : t.get(key(id));
    }

    /** A copy of the stored row, marked as coming from the database, or null. */
    public static DynamicObject load(String entity, Object id) {
        DynamicObject stored = find(entity, id);
        return stored == null ? null : loadedCopy(stored);
    }

    public static DynamicObject loadedCopy(DynamicObject stored) {
        DynamicObject copy = copy(stored, stored.getDynamicObjectType(), new IdentityHashMap<>(), true);
        markLoaded(copy);
        return copy;
    }

    private static void markLoaded(DynamicObject obj) {
        obj.getDataEntityState().setFromDatabase(true);
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    markLoaded(row);
                }
            }
        }
    }

    /** Saves rows of an entity: ids where missing, a copy into the store; the given rows count as loaded afterwards. */
    public static void save(String entity, DynamicObject obj) {
        assignIds(obj);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (obj.getDynamicObjectType().getProperties().containsKey("masterid") && emptyId(obj.get("masterid"))) {
            // as the host's save: a record with a master id field and none set is its own master
            obj.set("masterid", obj.getPkValue());
        }
        DynamicObject stored = copy(obj, type, new IdentityHashMap<>(), false);
        stored.getValues().keySet().removeAll(EntityMetadataCache.unstoredFields(entity));
        table(entity).put(key(stored.getPkValue()), stored);
        TableBridge.writeOut(entity, stored);
        markLoaded(obj);
    }

    public static void save(DynamicObject obj) {
        save(obj.getDynamicObjectType().getName(), obj);
    }

    /** Writes the properties the object holds over the stored row (others stay); a row not stored yet is saved. */
    public static void update(String entity, DynamicObject obj) {
        DynamicObject stored = find(entity, obj.getPkValue());
        if (stored == null) {
            save(entity, obj);
            return;
        }
        DynamicObject patch = copy(obj, stored.getDynamicObjectType(), new IdentityHashMap<>(), false);
        assignIds(patch);
        for (Map.Entry<String, Object> e : patch.getValues().entrySet()) {
            putRaw(stored, e.getKey(), e.getValue());
        }
        TableBridge.writeOut(entity, stored);
        markLoaded(obj);
    }

    public static int delete(String entity, Collection<?> ids) {
        sync(entity);
        Map<Object, DynamicObject> t = table(entity);
        int n = 0;
        for (Object id : ids) {
            if (t.remove(key(id)) != null) {
                n++;
            }
        }
        TableBridge.deleteOut(entity, ids);
        return n;
    }

    /**
     * The loaded row that base-data field "field" of an entity of type owner refers to by id, or null when the store
     * doesn't hold it. The referenced entity is the property's base entity when known, else the first of
     * (the owner's own entity for "parent", bos_org for "...org", bd_/bos_/gl_ + field) that holds the id.
     */
    public static DynamicObject resolveReference(DynamicObjectType owner, String field, Object id) {
        IDataEntityProperty prop = owner.getProperties().get(field);
        if (prop instanceof BasedataProp && ((BasedataProp) prop).getBaseEntityId() != null) {
            DynamicObject found = load(((BasedataProp) prop).getBaseEntityId(), id);
            if (found != null) {
                return found;
            }
        }
        List<String> candidates = new ArrayList<>();
        if ("parent".equalsIgnoreCase(field)) {
            DynamicObjectType main = owner;
            while (main.getParent() != null) {
                main = main.getParent();
            }
            candidates.add(main.getName());
        }
        if (field.toLowerCase().endsWith("org")) {
            candidates.add("bos_org");
        }
        candidates.add("bd_" + field);
        candidates.add("bos_" + field);
        candidates.add("gl_" + field);
        for (String entity : candidates) {
            if (entity != null && DATA.containsKey(entity) || entity != null && TableBridge.mapped(entity)) {
                DynamicObject found = load(entity, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The loaded row a base-data property refers to by id, or null when the store doesn't hold it. */
    public static DynamicObject resolveReference(IDataEntityProperty prop, Object id) {
        if (prop instanceof BasedataProp && ((BasedataProp) prop).getBaseEntityId() != null) {
            DynamicObject found = load(((BasedataProp) prop).getBaseEntityId(), id);
            if (found != null) {
                return found;
            }
        }
        DynamicObjectType owner = prop.getParent() instanceof DynamicObjectType ? (DynamicObjectType) prop.getParent()
                : new DynamicObjectType(prop.getName());
        return resolveReference(owner, prop.getName(), id);
    }

    /** The current stored row that a reference points at (the reference itself when the store doesn't hold it). */
    public static DynamicObject current(DynamicObject ref) {
        DynamicObject stored = find(ref.getDynamicObjectType().getName(), ref.getPkValue());
        return stored == null ? ref : stored;
    }

    /** Ids are numbers in the store's keys (1, 1L and "1" are the same id). */
    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number && !(id instanceof BigDecimal && ((BigDecimal) id).scale() > 0)) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) id);
        }
        return id;
    }

    private static boolean emptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L)
                || (id instanceof String && ((String) id).trim().isEmpty());
    }

    private static void assignIds(DynamicObject obj) {
        String pk = obj.getDynamicObjectType().getPrimaryKeyName();
        if (emptyId(obj.getValues().get(pk))) {
            obj.set(pk, nextId());
        }
        for (Object v : new ArrayList<>(obj.getValues().values())) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                    if (row.getValues().get("seq") == null) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    /**
     * A deep copy: entries are copied, multi-language texts too; a reference to another entity is copied as well.
     * With refresh, references to rows the store holds are replaced by copies of their current stored rows.
     */
    private static DynamicObject copy(DynamicObject src, DynamicObjectType type, Map<DynamicObject, DynamicObject> done,
            boolean refresh) {
        DynamicObject prior = done.get(src);
        if (prior != null) {
            return prior;
        }
        DynamicObject target = new DynamicObject(type);
        done.put(src, target);
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                DynamicObjectType itemType = rows.getDynamicObjectType();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, itemType, done, refresh));
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                if (refresh) {
                    DynamicObject stored = find(ref.getDynamicObjectType().getName(), ref.getPkValue());
                    if (stored != null && stored != src) {
                        ref = stored;
                    }
                }
                putRaw(target, name, copy(ref, ref.getDynamicObjectType(), done, false));
            } else if (v instanceof LocaleString) {
                LocaleString ls = new LocaleString();
                ls.putAll((LocaleString) v);
                putRaw(target, name, ls);
            } else {
                putRaw(target, name, v);
            }
        }
        return target;
    }

    private static void putRaw(DynamicObject target, String name, Object value) {
        target.getValues().put(name, value);
        target.getDynamicObjectType().learnProperty(name, value);
    }
}
