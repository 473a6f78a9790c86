// Stand-in of the host platform (kd.bos.*): the grid of an entry (its key is the entry's): selected rows, columns, row click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<Control> items = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new LinkedHashMap<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    /** The field controls of the grid's columns. */
    public List<Control> getItems() {
        return items;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects rows (as the user would). */
    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
        if (rows.length > 0 && getModel() != null) {
            getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    public void focusCell(int row, String fieldKey) {
        if (getModel() != null) {
            getModel().setEntryCurrentRowIndex(getKey(), row);
        }
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.computeIfAbsent(fieldKey, k -> new LinkedHashMap<>()).put(property, value);
    }

    /** The column properties set, by field key. */
    public Map<String, Map<String, Object>> getColumnProperties() {
        return columnProperties;
    }
}
