package kd.fi.bd.util.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * Gathers AND-combined filters by property and operator. Filters with the same property and
 * operator are kept once per distinct value; getFilterBuilder hands them back in the order they
 * were first added.
 */
public class FilterValueMergeContainer {

    private final Map<String, Set<Object>> values;
    private final Map<String, String[]> propAndCp;

    public FilterValueMergeContainer(int initialCapacity) {
        this.values = new LinkedHashMap<>(initialCapacity);
        this.propAndCp = new LinkedHashMap<>(initialCapacity);
    }

    public void addFilter(QFilter filter) {
        if (filter == null) {
            return;
        }
        String key = filter.getProperty() + ' ' + filter.getCP();
        propAndCp.putIfAbsent(key, new String[]{filter.getProperty(), filter.getCP()});
        Set<Object> set = values.computeIfAbsent(key, k -> new LinkedHashSet<>());
        if ("in".equalsIgnoreCase(filter.getCP())) {
            QFilterBuilder.parseContainerValues(filter.getValue(), set::add);
        } else {
            set.add(filter.getValue());
        }
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * One filter per gathered property, operator and value; "in" filters of one property are
     * joined into one.
     */
    public QFilterBuilder getFilterBuilder() {
        QFilterBuilder builder = new QFilterBuilder();
        for (Map.Entry<String, Set<Object>> entry : values.entrySet()) {
            String[] pc = propAndCp.get(entry.getKey());
            if ("in".equalsIgnoreCase(pc[1])) {
                builder.add(pc[0], pc[1], new ArrayList<>(entry.getValue()));
            } else {
                for (Object value : entry.getValue()) {
                    builder.add(pc[0], pc[1], value);
                }
            }
        }
        return builder;
    }

    @Override
    public String toString() {
        List<String> parts = new ArrayList<>(values.size());
        values.forEach((k, v) -> parts.add(k + ' ' + v));
        return "FilterValueMergeContainer" + parts;
    }
}
