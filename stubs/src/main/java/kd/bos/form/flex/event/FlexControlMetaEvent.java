// Stand-in of the host platform (kd.bos.*): a flex field builds its dimension controls: which dimension fields to hide and which must be filled in.
package kd.bos.form.flex.event;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlexControlMetaEvent extends EventObject {

    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> mustInput = new LinkedHashMap<>();

    public FlexControlMetaEvent(Object source) {
        super(source);
    }

    public void setVisable(boolean visable, List<String> fieldKeys) {
        for (String key : fieldKeys) {
            visible.put(key, visable);
        }
    }

    public void setMustImput(boolean must, List<String> fieldKeys) {
        for (String key : fieldKeys) {
            mustInput.put(key, must);
        }
    }

    /** Visibility set per dimension field. */
    public Map<String, Boolean> getVisible() {
        return visible;
    }

    /** Must-input set per dimension field. */
    public Map<String, Boolean> getMustInput() {
        return mustInput;
    }
}
