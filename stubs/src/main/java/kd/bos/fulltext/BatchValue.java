// Stand-in of the host platform (kd.bos.*): one document to put into a full-text index: its primary key and its field values.
package kd.bos.fulltext;

import java.util.Map;

public class BatchValue {

    private final Object id;
    private final Map<String, Object> values;

    public BatchValue(Object id, Map<String, Object> values) {
        this.id = id;
        this.values = values;
    }

    public Object getId() {
        return id;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
