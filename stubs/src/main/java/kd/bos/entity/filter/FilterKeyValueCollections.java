// Stand-in of the host platform (kd.bos.*): one section of a filter bar's values (e.g. fastfilter, customfilter): rows of FieldName/Compare/Value lists.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterKeyValueCollections {

    private final String filterKey;
    private final List<Map<String, List<Object>>> filterValueCollection;

    public FilterKeyValueCollections(String filterKey, List<Map<String, List<Object>>> filterValueCollection) {
        this.filterKey = filterKey;
        this.filterValueCollection = filterValueCollection;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public List<Map<String, List<Object>>> getFilterValueCollection() {
        return filterValueCollection;
    }

    public List<Map<String, List<Object>>> createFilterValuesList() {
        return new ArrayList<>(filterValueCollection);
    }
}
