// Stand-in of the host platform (kd.bos.*): the search button of a list's filter bar was pressed: the filter values by section (customfilter, schemefilter, fastfilter), each a list of rows with FieldName, Compare and Value lists.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs {

    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return searchClickEvent.getFilterValues();
    }

    /** The first row of the custom (common) filter, or null. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        List<Map<String, List<Object>>> rows = getFilterValues().get("customfilter");
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    private List<Map<String, List<Object>>> rowsOf(String fieldName) {
        List<Map<String, List<Object>>> found = new ArrayList<>();
        for (List<Map<String, List<Object>>> section : getFilterValues().values()) {
            if (section == null) {
                continue;
            }
            for (Map<String, List<Object>> row : section) {
                List<Object> names = row.get("FieldName");
                if (names != null && names.contains(fieldName)) {
                    found.add(row);
                }
            }
        }
        return found;
    }

    /** The value given for a field (one value as is, several as a list), or null. */
    public Object getFilterValue(String fieldName) {
        for (Map<String, List<Object>> row : rowsOf(fieldName)) {
            List<Object> values = row.get("Value");
            if (values != null && !values.isEmpty()) {
                return values.size() == 1 ? values.get(0) : values;
            }
        }
        return null;
    }

    /** The filter the rows of a field stand for, or null. */
    public QFilter getQFilter(String fieldName) {
        QFilter result = null;
        for (Map<String, List<Object>> row : rowsOf(fieldName)) {
            QFilter f = toQFilter(fieldName, row);
            if (f != null) {
                result = result == null ? f : result.and(f);
            }
        }
        return result;
    }

    /** A filter row as a QFilter: its compare (a QFilter operator; default = for one value, in for several) and values. */
    public static QFilter toQFilter(String fieldName, Map<String, List<Object>> row) {
        List<Object> values = row.get("Value");
        if (values == null || values.isEmpty()) {
            return null;
        }
        List<Object> compare = row.get("Compare");
        String cp = compare == null || compare.isEmpty() ? (values.size() == 1 ? "=" : "in") : String.valueOf(compare.get(0));
        if ("in".equals(cp) || "not in".equals(cp)) {
            return new QFilter(fieldName, cp, values);
        }
        return new QFilter(fieldName, cp, values.get(0));
    }
}
