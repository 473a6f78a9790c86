// Stand-in of the host platform (kd.bos.*): maps the columns of an import sheet to the fields of an entity (header or entry) and puts row values into a bill's JSON.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.impt.SheetHandler.ParsedRow;

/**
 * A column's field key is its name-row text ("name # key" in the old format: the part after " # ").
 * "a.b" puts {"a": {"b": value}} (a base-data reference by number or name). A column belongs to an entry when its
 * key is "entry_id", starts with "entry.", or names a field the entity type knows in that entry; a column the type
 * doesn't know belongs to the entry of the last "entry_id" column before it (until a known header field); the
 * others are header fields. Every entry of the type gets a JSON array in the bill; a row with values in an entry's columns adds
 * one row to it.
 */
public class ImportEntityMapping {

    private final MainEntityType type;
    private final Map<Integer, String> keys = new LinkedHashMap<>();
    private final Map<Integer, String> entryOfColumn = new LinkedHashMap<>();
    private final List<String> entries = new ArrayList<>();

    private ImportEntityMapping(MainEntityType type, Map<Integer, String> nameRow) {
        this.type = type;
        for (String key : type.getAllEntities().keySet()) {
            if (!key.equals(type.getName())) {
                entries.add(key);
            }
        }
        String group = null;
        for (Map.Entry<Integer, String> e : new TreeMap<>(nameRow).entrySet()) {
            String text = e.getValue();
            if (text == null || text.trim().isEmpty()) {
                continue;
            }
            String key = text.contains(" # ") ? text.split(" # ", -1)[1].trim() : text.trim();
            keys.put(e.getKey(), key);
            String base = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
            String entry = entryOf(key);
            if (entry != null && key.equals(entry + "_id")) {
                group = entry;
            } else if (entry == null && type.getFields().containsKey(base)) {
                group = null;
            } else if (entry == null) {
                entry = group;
            }
            if (entry != null) {
                entryOfColumn.put(e.getKey(), entry);
            }
        }
    }

    public static ImportEntityMapping create(MainEntityType type, Map<Integer, String> nameRow) {
        return new ImportEntityMapping(type, nameRow);
    }

    public static ImportEntityMapping create(MainEntityType type, Map<Integer, String> nameRow,
            Map<Integer, String> keyRow, Map<String, Object> option) {
        return new ImportEntityMapping(type, nameRow);
    }

    public MainEntityType getEntityType() {
        return type;
    }

    private String entryOf(String key) {
        String base = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
        for (String entry : entries) {
            if (key.equals(entry + "_id") || base.equals(entry)) {
                return entry;
            }
        }
        Map<String, EntityType> all = type.getAllEntities();
        for (String entry : entries) {
            if (all.get(entry).getFields().containsKey(base)) {
                return entry;
            }
        }
        return null;
    }

    private boolean headerEmpty(Map<Integer, String> rowData) {
        for (Integer col : keys.keySet()) {
            if (!entryOfColumn.containsKey(col) && rowData.get(col) != null) {
                return false;
            }
        }
        return true;
    }

    /** Whether the row continues the bill of the row before (its header columns are empty). */
    public boolean isSameOne(ParsedRow prevRow, Map<Integer, String> rowData) {
        return prevRow != null && headerEmpty(rowData);
    }

    /** Whether the row has no header values. */
    public boolean isEntityEmpty(Map<Integer, String> rowData) {
        return headerEmpty(rowData);
    }

    /** Puts the row's values into the bill; returns the row's errors (none here). */
    public List<String> push(ParsedRow prevRow, ParsedRow row, JSONObject data) {
        for (String entry : entries) {
            if (!(data.get(entry) instanceof JSONArray)) {
                data.put(entry, new JSONArray());
            }
        }
        Map<String, JSONObject> entryRows = new LinkedHashMap<>();
        for (Map.Entry<Integer, String> col : keys.entrySet()) {
            String value = row.get(col.getKey());
            if (value == null) {
                continue;
            }
            String entry = entryOfColumn.get(col.getKey());
            JSONObject target = entry == null ? data : entryRows.computeIfAbsent(entry, k -> new JSONObject());
            put(target, col.getValue(), value);
        }
        for (Map.Entry<String, JSONObject> e : entryRows.entrySet()) {
            data.getJSONArray(e.getKey()).add(e.getValue());
        }
        return new ArrayList<>();
    }

    private static void put(JSONObject target, String key, String value) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            target.put(key, value);
            return;
        }
        String head = key.substring(0, dot);
        Object nested = target.get(head);
        JSONObject obj = nested instanceof JSONObject ? (JSONObject) nested : new JSONObject();
        obj.put(key.substring(dot + 1), value);
        target.put(head, obj);
    }
}
