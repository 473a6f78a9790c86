// Stand-in of the host platform (kd.bos.*): one document found by a full-text search.
package kd.bos.fulltext;

import java.util.Map;

public class FTRowData {

    private final String pkId;
    private final Map<String, Object> values;

    FTRowData(Object pkId, Map<String, Object> values) {
        this.pkId = pkId == null ? null : pkId.toString();
        this.values = values;
    }

    /** The document's primary key as text. */
    public String getPkId() {
        return pkId;
    }

    public Object get(String property) {
        return values.get(property);
    }
}
