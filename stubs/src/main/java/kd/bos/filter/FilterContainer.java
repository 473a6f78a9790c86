// Stand-in of the host platform (kd.bos.*): a list's filter bar: its columns (common, scheme, fast) and the values last searched with.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

/**
 * In this stub, setCachedFilterValues rebuilds selectedValues from each row's first field name and
 * first value. It stores the serialized values in the page cache only when the control has a view.
 */
public class FilterContainer extends Control {

    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();
    private final Map<String, Object> selectedValues = new LinkedHashMap<>();
    private FilterContainerFilterValues cachedFilterValues;

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    /** The first value searched with, by field name. */
    public Map<String, Object> getSelectedValues() {
        return selectedValues;
    }

    public FilterContainerFilterValues getCachedFilterValues() {
        return cachedFilterValues == null ? new FilterContainerFilterValues(null, null) : cachedFilterValues;
    }

    /** Keeps the values searched with (also in the page cache, under <key>_cachedFilterValues). */
    public void setCachedFilterValues(FilterContainerFilterValues values) {
        this.cachedFilterValues = values;
        selectedValues.clear();
        putFirstValues(values.getFastFilterValues());
        putFirstValues(values.getOtherFilterValues());
        if (getView() != null) {
            IPageCache cache = getView().getPageCache();
            cache.put(getKey() + "_cachedFilterValues", values.serialize());
        }
    }

    private void putFirstValues(FilterKeyValueCollections values) {
        if (values == null) {
            return;
        }
        for (Map<String, List<Object>> row : values.getFilterValueCollection()) {
            List<Object> names = row.get("FieldName");
            List<Object> vals = row.get("Value");
            if (names != null && !names.isEmpty() && vals != null && !vals.isEmpty()) {
                selectedValues.put(String.valueOf(names.get(0)), vals.get(0));
            }
        }
    }
}
