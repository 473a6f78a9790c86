// Stand-in of the host platform (kd.bos.*): the data model of a form: one data entity with its entry rows, the current row per entry, change events to the form's plug-ins.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.store.EntityStore;

/**
 * A field name is looked up in the header first, then in the entries whose row type knows it; an entry field
 * without a row number means the entry's current row. A value set on a base-data field may be the referenced id.
 * Between beginInit and endInit changes fire no events.
 */
public abstract class AbstractFormDataModel implements IDataModel {

    /** Hears the model's events (the form passes them on to its plug-ins). */
    public interface Listener {

        void afterCreateNewData(EventObject e);

        void beforePropertyChanged(PropertyChangedArgs e);

        void propertyChanged(PropertyChangedArgs e);

        void afterDeleteRow(AfterDeleteRowEventArgs e);
    }

    private MainEntityType dataEntityType;
    private DynamicObject dataEntity;
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new LinkedHashMap<>();
    private String lastEntry;
    private int initDepth;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
        this.dataEntity = new DynamicObject(dataEntityType);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setDataEntityType(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    /** Takes a loaded data entity as the model's data (no events). */
    public void loadData(DynamicObject data) {
        this.dataEntity = data;
        currentRows.clear();
        dataChanged = false;
    }

    public Map<String, Object> getContextVariables() {
        return contextVariables;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object getPKValue() {
        return dataEntity.getPkValue();
    }

    @Override
    public Object createNewData() {
        return createNewData(new DynamicObject(dataEntityType));
    }

    @Override
    public Object createNewData(DynamicObject data) {
        loadData(data);
        EventObject e = new EventObject(this);
        for (Listener l : new ArrayList<>(listeners)) {
            l.afterCreateNewData(e);
        }
        return data;
    }

    // ---- fields

    private static boolean knows(DynamicObject obj, String key) {
        if (obj.containsProperty(key)) {
            return true;
        }
        if (key.endsWith("_id") && obj.containsProperty(key.substring(0, key.length() - 3))) {
            return true;
        }
        int dot = key.indexOf('.');
        return dot > 0 && obj.containsProperty(key.substring(0, dot));
    }

    /** The entry whose row type knows the field, or null. */
    private String entryOf(String key) {
        String base = key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
        int dot = base.indexOf('.');
        if (dot > 0) {
            base = base.substring(0, dot);
        }
        for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (item != null && (item.getProperties().containsKey(key) || item.getProperties().containsKey(base))) {
                    return p.getName();
                }
            }
        }
        return null;
    }

    private boolean isEntry(String key) {
        IDataEntityProperty p = dataEntity.getDynamicObjectType().getProperties().get(key);
        return p instanceof DynamicCollectionProperty;
    }

    /** The object that holds the field (header or an entry row) and the row number (0 for the header). */
    private Object[] locate(String key, int row) {
        if (row < 0 && (knows(dataEntity, key) || isEntry(key))) {
            return new Object[] {dataEntity, 0, null};
        }
        String entry = entryOf(key);
        if (entry == null && row >= 0 && !knows(dataEntity, key)) {
            entry = lastEntry;
        }
        if (entry == null) {
            return new Object[] {dataEntity, 0, null};
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
        int r = row >= 0 ? row : getEntryCurrentRowIndex(entry);
        if (r < 0 || r >= rows.size()) {
            return new Object[] {null, r, entry};
        }
        return new Object[] {rows.get(r), r, entry};
    }

    @Override
    public Object getValue(String key) {
        Object target = locate(key, -1)[0];
        Object value = target == null ? null : ((DynamicObject) target).get(key);
        // as in the host, data not saved yet has the long key 0
        return value == null && target == dataEntity && key.equals(dataEntity.getDynamicObjectType().getPrimaryKeyName())
                ? (Object) 0L : value;
    }

    @Override
    public Object getValue(String key, int row) {
        Object target = locate(key, row)[0];
        return target == null ? null : ((DynamicObject) target).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        set(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        set(key, value, row);
    }

    private void set(String key, Object value, int row) {
        Object[] loc = locate(key, row);
        DynamicObject target = (DynamicObject) loc[0];
        if (target == null) {
            throw new IndexOutOfBoundsException("no row " + loc[1] + " in entry " + loc[2] + " for field " + key);
        }
        int rowIndex = (Integer) loc[1];
        IDataEntityProperty prop = target.getDynamicObjectType().getProperties().get(key);
        Object newValue = value;
        boolean byId = prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject);
        if (byId) {
            newValue = isZero(value) ? null : reference((BasedataProp) prop, value);
        } else if (value != null && prop != null && prop.getDefaultValue() instanceof Boolean) {
            // a declared check box field takes "1"/"0" (or true/false) as its value, a declared integer field a number
            newValue = DynamicObject.toBoolean(value);
        } else if (value != null && prop != null && prop.getDefaultValue() instanceof Integer) {
            newValue = (int) DynamicObject.toLong(value);
        } else if (value != null && prop != null && prop.getDefaultValue() instanceof Long) {
            // a declared id field (long) takes an id, also as text
            newValue = DynamicObject.toLong(value);
        } else if (value instanceof String && prop != null && prop.getDefaultValue() instanceof ILocaleString) {
            // as in the host, plain text given to a multi-language field is its current-language text
            newValue = new LocaleString((String) value);
        }
        Object old = target.get(key);
        if (same(old, newValue)) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(prop == null ? new DynamicSimpleProperty(key, Object.class, null) : prop,
                new ChangeData[] {new ChangeData(rowIndex, target, old, newValue)});
        boolean fire = initDepth == 0;
        if (fire) {
            for (Listener l : new ArrayList<>(listeners)) {
                l.beforePropertyChanged(args);
            }
        }
        target.set(key, newValue);
        if (fire) {
            dataChanged = true;
            for (Listener l : new ArrayList<>(listeners)) {
                l.propertyChanged(args);
            }
        }
    }

    /** The stored row a base-data field's id points at, or a plain object with that id. */
    private static DynamicObject reference(BasedataProp prop, Object id) {
        DynamicObject ref = EntityStore.resolveReference(prop, id);
        if (ref == null) {
            String entity = prop.getBaseEntityId() == null ? prop.getName() : prop.getBaseEntityId();
            ref = new DynamicObject(new DynamicObjectType(entity));
            ref.set("id", id);
        }
        return ref;
    }

    private static boolean isZero(Object v) {
        return (v instanceof Number && ((Number) v).longValue() == 0L) || "".equals(v) || "0".equals(v);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(EntityStore.key(((DynamicObject) a).getPkValue()), EntityStore.key(((DynamicObject) b).getPkValue()));
        }
        return Objects.equals(a, b);
    }

    // ---- entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        lastEntry = entryKey;
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** The rows startRow..endRow-1 of an entry. */
    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int startRow, int endRow) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows.subList(Math.max(0, startRow), Math.min(rows.size(), endRow)).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        if (r != null) {
            return r;
        }
        return dataEntity.getDynamicObjectCollection(entryKey).isEmpty() ? -1 : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        lastEntry = entryKey;
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return insertEntryRow(entryKey, rows.size());
    }

    /**
     * Adding a row here raises no add-row event to the listeners, unlike the host, where adding an
     * entry row raises before-add-row and after-add-row events to the form's plug-ins.
     */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
        newRow.setParent(dataEntity);
        int index = Math.max(0, Math.min(row, rows.size()));
        rows.add(index, newRow);
        renumber(rows);
        currentRows.put(entryKey, index);
        if (initDepth == 0) {
            dataChanged = true;
        }
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = new int[values.getCount()];
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
            DynamicObject row = entry.get(rows[i]);
            for (Map.Entry<String, Object> v : values.getRow(i).entrySet()) {
                IDataEntityProperty prop = row.getDynamicObjectType().getProperties().get(v.getKey());
                Object value = v.getValue();
                if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
                    value = isZero(value) ? null : reference((BasedataProp) prop, value);
                }
                row.set(v.getKey(), value);
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    /**
     * Only the after-delete event reaches the listeners, unlike the host, which also raises a
     * before-delete-row event before the rows go.
     */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        renumber(entry);
        currentRows.put(entryKey, entry.isEmpty() ? -1 : Math.min(getEntryCurrentRowIndex(entryKey), entry.size() - 1));
        if (initDepth == 0) {
            dataChanged = true;
        }
        IDataEntityProperty p = dataEntity.getDynamicObjectType().getProperties().get(entryKey);
        EntryProp entryProp = p instanceof EntryProp ? (EntryProp) p : new EntryProp(entryKey, entry.getDynamicObjectType());
        AfterDeleteRowEventArgs e = new AfterDeleteRowEventArgs(entryProp);
        for (Listener l : new ArrayList<>(listeners)) {
            l.afterDeleteRow(e);
        }
    }

    /** The host numbers entry rows 1, 2, ... in their order (seq). */
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    /** Removes entry rows that hold no value. */
    @Override
    public void clearNoDataRow() {
        for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(p.getName());
                rows.removeIf(AbstractFormDataModel::isEmptyRow);
                if (rows.isEmpty()) {
                    currentRows.put(p.getName(), -1);
                }
            }
        }
    }

    private static boolean isEmptyRow(DynamicObject row) {
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if ("id".equals(k) || "seq".equals(k) || v == null || "".equals(v)) {
                continue;
            }
            if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty()) {
                continue;
            }
            return false;
        }
        return true;
    }

    // ---- state

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public void updateCache() {
        // the model lives in memory; nothing to write back
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    @Override
    public void removeContextVariable(String key) {
        contextVariables.remove(key);
    }
}
