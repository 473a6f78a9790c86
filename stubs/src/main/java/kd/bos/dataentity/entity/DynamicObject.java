// Stand-in of the host platform (kd.bos.*): a data entity as a property bag (name -> value), nested objects and entry collections.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private transient DynamicObjectType type;
    private final transient Map<String, Object> values = new LinkedHashMap<>();
    private final transient DataEntityState state = new DataEntityState(this);
    private transient Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamicobject") : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The raw values by property name (used by the stand-in's store and queries). */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    public Object getPkValue() {
        Object pk = get(type.getPrimaryKeyName());
        // as in the host, a row not saved yet has the long key 0
        return pk == null ? Long.valueOf(0L) : pk;
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object v = values.get(name);
            if (v == null && type.getProperties().get(name) instanceof DynamicCollectionProperty) {
                return getDynamicObjectCollection(name);
            }
            return v;
        }
        IDataEntityProperty prop = type.getProperties().get(name);
        if (prop instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return get(e.getKey());
            }
        }
        if (values.containsKey(name + "_id")) {
            Object id = values.remove(name + "_id");
            DynamicObject ref = id == null || isZero(id) ? null : refWithId(name, id);
            values.put(name, ref);
            if (ref != null) {
                type.learnProperty(name, ref);
            }
            return ref;
        }
        if (name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            if (values.containsKey(base) || type.getProperties().containsKey(base)) {
                Object ref = values.get(base);
                if (ref instanceof DynamicObject) {
                    return ((DynamicObject) ref).getPkValue();
                }
                return ref == null ? 0L : ref;
            }
        }
        if (name.indexOf('.') > 0) {
            int dot = name.indexOf('.');
            Object head = get(name.substring(0, dot));
            if (head != null && !(head instanceof DynamicObject) && !(head instanceof DynamicObjectCollection)) {
                head = getDynamicObject(name.substring(0, dot));
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (prop != null && prop.getDefaultValue() instanceof ILocaleString) {
            // a multi-language text field holds its own (empty) text, as the host's
            LocaleString text = new LocaleString();
            values.put(name, text);
            return text;
        }
        if (prop != null) {
            return prop.getDefaultValue();
        }
        // as in the host, an unset long primary key reads 0
        return name.equals(type.getPrimaryKeyName()) ? Long.valueOf(0L) : null;
    }

    public void set(IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    /**
     * The host rejects a property name its type does not declare; this stub stores any name and
     * lets the type learn it.
     */
    public void set(String name, Object value) {
        Object old = values.get(name);
        if (name.endsWith("_id") && !type.getProperties().containsKey(name)) {
            String base = name.substring(0, name.length() - 3);
            Object ref = values.get(base);
            if (ref instanceof DynamicObject || type.getProperties().containsKey(base)) {
                // setting the id of a base-data reference replaces the reference by a plain object with that id
                old = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
                values.put(base, value == null || isZero(value) ? null : refWithId(base, value));
                if (!java.util.Objects.equals(old, value)) {
                    state.markChanged(base);
                }
                return;
            }
        }
        if (value != null && !(value instanceof DynamicObject)
                && type.getProperties().get(name) instanceof DynamicComplexProperty) {
            // a base-data field set by id keeps the id; the referenced row is read when first asked for
            old = old instanceof DynamicObject ? ((DynamicObject) old).getPkValue() : old;
            values.remove(name);
            values.put(name + "_id", isZero(value) ? null : value);
            if (!java.util.Objects.equals(old, value)) {
                state.markChanged(name);
            }
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection col = (DynamicObjectCollection) value;
            if (col.getParent() == null) {
                col.setParent(this);
            }
        } else if (value instanceof DynamicObject) {
            values.remove(name + "_id");
        }
        values.put(name, value);
        type.learnProperty(name, value);
        if (!java.util.Objects.equals(old, value)) {
            state.markChanged(name);
        }
    }

    private static boolean isZero(Object v) {
        return v instanceof Number && ((Number) v).longValue() == 0L && !(v instanceof BigDecimal);
    }

    private DynamicObject refWithId(String base, Object id) {
        DynamicObject ref = kd.bos.stub.store.EntityStore.resolveReference(type, base, id);
        if (ref != null) {
            return ref;
        }
        DynamicObject plain = new DynamicObject(new DynamicObjectType(base));
        plain.set("id", id);
        return plain;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v instanceof String ? (String) v : String.valueOf(v);
    }

    public String getString(IDataEntityProperty prop) {
        return getString(prop.getName());
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(IDataEntityProperty prop) {
        return getLong(prop.getName());
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public Integer getInteger(String name) {
        return getInt(name);
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        return (Date) v;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        DynamicObject ref = refWithId(name, v);
        values.put(name, ref);
        return ref;
    }

    public DynamicObject getDynamicObject(IDataEntityProperty prop) {
        return getDynamicObject(prop.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection col = new DynamicObjectCollection(type.getOrCreateCollectionItemType(name), this);
        values.put(name, col);
        return col;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty prop) {
        return getDynamicObjectCollection(prop.getName());
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString ls = new LocaleString(v == null ? null : String.valueOf(v));
        values.put(name, ls);
        return ls;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** Java serialization (SerializationUtils.serializeToBase64) writes the entity's name and values, entries as row lists. */
    protected Object writeReplace() {
        return new Serial(this);
    }

    private static final class Serial implements java.io.Serializable {

        private static final long serialVersionUID = 1L;
        private final String entity;
        private final boolean mainType;
        private final boolean fromDatabase;
        private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

        Serial(DynamicObject obj) {
            entity = obj.type.getName();
            mainType = obj.type instanceof kd.bos.entity.MainEntityType;
            fromDatabase = obj.state.getFromDatabase();
            for (Map.Entry<String, Object> e : obj.values.entrySet()) {
                Object v = e.getValue();
                values.put(e.getKey(), v instanceof DynamicObjectCollection ? new java.util.ArrayList<>((DynamicObjectCollection) v) : v);
            }
        }

        private Object readResolve() {
            DynamicObject obj = new DynamicObject(mainType ? kd.bos.entity.EntityMetadataCache.getDataEntityType(entity)
                    : new DynamicObjectType(entity));
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getValue() instanceof java.util.ArrayList) {
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                    for (Object row : (java.util.ArrayList<?>) e.getValue()) {
                        DynamicObject typed = new DynamicObject(rows.getDynamicObjectType());
                        for (Map.Entry<String, Object> rv : ((DynamicObject) row).values.entrySet()) {
                            typed.values.put(rv.getKey(), rv.getValue());
                            typed.type.learnProperty(rv.getKey(), rv.getValue());
                        }
                        typed.state.setFromDatabase(fromDatabase);
                        rows.add(typed);
                    }
                } else {
                    obj.values.put(e.getKey(), e.getValue());
                    obj.type.learnProperty(e.getKey(), e.getValue());
                }
            }
            obj.state.setFromDatabase(fromDatabase);
            return obj;
        }
    }

    /** The same object, or saved rows (non-zero key) of the same entity with the same key, as the host's references compare. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DynamicObject) || !type.getName().equals(((DynamicObject) o).type.getName())) {
            return false;
        }
        Object pk = kd.bos.stub.store.EntityStore.key(getPkValue());
        return !Long.valueOf(0L).equals(pk) && !"".equals(pk)
                && pk.equals(kd.bos.stub.store.EntityStore.key(((DynamicObject) o).getPkValue()));
    }

    @Override
    public int hashCode() {
        return type.getName().hashCode();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
