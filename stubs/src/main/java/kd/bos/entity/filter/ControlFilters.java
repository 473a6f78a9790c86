// Stand-in of the host platform (kd.bos.*): the filter values the controls of a list (tree, filter bar) set, by field.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {

    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    public List<Object> getFilter(String key) {
        return filters.get(key);
    }

    public void setFilter(String key, List<Object> values) {
        filters.put(key, values);
    }
}
