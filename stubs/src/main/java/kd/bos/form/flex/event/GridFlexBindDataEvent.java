// Stand-in of the host platform (kd.bos.*): an entry grid with flex fields binds its rows: which dimension fields of a row must be filled in.
package kd.bos.form.flex.event;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GridFlexBindDataEvent extends EventObject {

    private final Map<Integer, Map<String, Boolean>> mustInput = new LinkedHashMap<>();

    public GridFlexBindDataEvent(Object source) {
        super(source);
    }

    public void setFlexMustInput(boolean must, List<String> fieldKeys, int row) {
        Map<String, Boolean> rowMust = mustInput.computeIfAbsent(row, r -> new LinkedHashMap<>());
        for (String key : fieldKeys) {
            rowMust.put(key, must);
        }
    }

    /** Must-input set per row and dimension field. */
    public Map<Integer, Map<String, Boolean>> getFlexMustInput() {
        return mustInput;
    }
}
