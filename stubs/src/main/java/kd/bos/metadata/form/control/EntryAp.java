// Stand-in of the host platform (kd.bos.*): the design metadata of an entry grid: its columns; builds the client's column list and the runtime field controls.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.TextField;

public class EntryAp {

    private String key;
    private final List<EntryFieldAp> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<EntryFieldAp> getItems() {
        return items;
    }

    /** The grid as the client gets it: "key" and "columns" (one map per column: key, caption, field key). */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntryFieldAp ap : items) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("key", ap.getKey());
            column.put("caption", ap.getName() == null ? null : ap.getName().getLocaleValue());
            column.put("fieldKey", ap.getField() == null ? ap.getKey() : ap.getField().getKey());
            columns.add(column);
        }
        control.put("columns", columns);
        return control;
    }

    /** The grid's runtime controls: a container with one field control per column. */
    @SuppressWarnings("unchecked")
    public <T extends Container> T buildRuntimeControl() {
        Container container = new Container();
        container.setKey(key);
        for (EntryFieldAp ap : items) {
            FieldEdit edit;
            if (ap.getField() instanceof BasedataField) {
                edit = new BasedataEdit();
            } else if (ap.getField() instanceof TextField) {
                edit = new TextEdit();
            } else {
                edit = new FieldEdit();
            }
            edit.setKey(ap.getKey());
            edit.setEntryKey(key);
            container.getItems().add((Control) edit);
        }
        return (T) container;
    }
}
