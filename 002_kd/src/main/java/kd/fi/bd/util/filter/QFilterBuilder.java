package kd.fi.bd.util.filter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.model.common.PairTuple;

/**
 * Collects QFilters that are combined with AND, and offers helpers around filters and SQL
 * parameter lists.
 */
public class QFilterBuilder {

    private final List<QFilter> filters = new LinkedList<>();

    public QFilterBuilder() {
    }

    public static QFilterBuilder create(String property, String cp, Object value) {
        return new QFilterBuilder().add(property, cp, value);
    }

    public QFilterBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    /**
     * A null filter is ignored.
     */
    public QFilterBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFilterBuilder addEqual(String property, Object value) {
        return add(property, "=", value);
    }

    /**
     * Adds "property in values"; an array is passed on as a list.
     */
    public QFilterBuilder addIn(String property, Object values) {
        return add(property, "in", toList(values));
    }

    public QFilterBuilder clear() {
        filters.clear();
        return this;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    /**
     * The collected filters followed by the given ones (nulls left out); the builder itself is not
     * changed.
     */
    public QFilter[] toArray(QFilter... extraFilters) {
        List<QFilter> result = new ArrayList<>(filters);
        if (extraFilters != null) {
            for (QFilter f : extraFilters) {
                if (f != null) {
                    result.add(f);
                }
            }
        }
        return result.toArray(new QFilter[0]);
    }

    /**
     * All collected filters joined with AND in one filter, built on a copy of the first one so
     * the collected filters stay as they are. Null when there is none.
     */
    public QFilter buildSingleFilter() {
        if (filters.isEmpty()) {
            return null;
        }
        QFilter result = filters.get(0).copy();
        for (int i = 1; i < filters.size(); i++) {
            result.and(filters.get(i));
        }
        return result;
    }

    /**
     * "(?,?,?)" for three parameters; "()" for none.
     */
    public static String buildSQLParamHolder(int paramCnt) {
        StringBuilder builder = new StringBuilder("(");
        for (int i = 0; i < paramCnt; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append('?');
        }
        return builder.append(')').toString();
    }

    /**
     * " and column in (?,?)" for two values; an empty or null collection gives "".
     */
    public static String buildClause(String column, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        return " and " + column + " in " + buildSQLParamHolder(values.size());
    }

    /**
     * A filter no record meets.
     */
    public static QFilter getVoidFilter() {
        return new QFilter("id", "=", 0L);
    }

    /**
     * A builder with all source filters in order. Filters whose property is one of the given
     * properties (case ignored) are replaced by what the function returns, and left out when it
     * returns null. Without properties every filter is passed to the function.
     */
    public static QFilterBuilder modifyFilters(Collection<QFilter> srcFilters, Function<QFilter, QFilter> modifier, String... properties) {
        QFilterBuilder builder = new QFilterBuilder();
        if (srcFilters == null) {
            return builder;
        }
        Set<String> props = toLowerSet(properties);
        for (QFilter filter : srcFilters) {
            if (filter == null) {
                continue;
            }
            if (props.isEmpty() || matches(props, filter)) {
                builder.add(modifier.apply(filter));
            } else {
                builder.add(filter);
            }
        }
        return builder;
    }

    /**
     * Hands each filter whose property is one of the given properties (exact name; all filters
     * when none is given) to the consumer together with its position in the source.
     */
    public static void collectFilterInfos(Collection<QFilter> srcFilters, BiConsumer<QFilter, Integer> consumer, String... properties) {
        if (srcFilters == null) {
            return;
        }
        Set<String> props = properties == null ? Collections.emptySet() : new LinkedHashSet<>(Arrays.asList(properties));
        int index = 0;
        for (QFilter filter : srcFilters) {
            if (filter != null && (props.isEmpty() || props.contains(filter.getProperty()))) {
                consumer.accept(filter, index);
            }
            index++;
        }
    }

    /**
     * Merges AND-combined filters on the same property: exact repeats are dropped, and the "=" and
     * "in" filters of one property become one filter holding only the values all of them allow
     * ("=" for a single value). Other filters keep their place as copies, so a caller (such as the
     * index query, which trims wildcards in place) may change them without touching the source.
     */
    public static List<QFilter> mergeDuplicateFilters(List<QFilter> srcFilters) {
        if (srcFilters == null) {
            return null;
        }
        List<QFilter> result = new ArrayList<>(srcFilters.size());
        Set<String> seen = new LinkedHashSet<>();
        Map<String, List<QFilter>> valueFilters = new LinkedHashMap<>();
        for (QFilter filter : srcFilters) {
            if (filter == null) {
                continue;
            }
            if (!seen.add(filterKey(filter))) {
                continue;
            }
            if (isValueFilter(filter)) {
                List<QFilter> same = valueFilters.get(filter.getProperty());
                if (same == null) {
                    same = new ArrayList<>(2);
                    valueFilters.put(filter.getProperty(), same);
                    // placeholder, replaced below by the merged filter
                    result.add(filter);
                }
                same.add(filter);
            } else {
                result.add(filter.copy());
            }
        }
        for (Map.Entry<String, List<QFilter>> entry : valueFilters.entrySet()) {
            List<QFilter> same = entry.getValue();
            if (same.size() < 2) {
                continue;
            }
            Set<Object> allowed = null;
            for (QFilter filter : same) {
                Set<Object> values = new LinkedHashSet<>();
                parseContainerValues(filter.getValue(), values::add);
                if (allowed == null) {
                    allowed = values;
                } else {
                    allowed.retainAll(values);
                }
            }
            QFilter merged = allowed.size() == 1
                    ? new QFilter(entry.getKey(), "=", allowed.iterator().next())
                    : new QFilter(entry.getKey(), "in", new ArrayList<>(allowed));
            result.set(result.indexOf(same.get(0)), merged);
        }
        return result;
    }

    /**
     * One line per filter, for logs.
     */
    public static String dumpQFilters(List<QFilter> filters) {
        if (filters == null) {
            return "null";
        }
        return filters.stream().map(String::valueOf).collect(Collectors.joining("\n\t", "[\n\t", "\n]"));
    }

    /**
     * Hands each value of a collection or array to the consumer, or the value itself when it is a
     * single value. Null is skipped.
     */
    public static void parseContainerValues(Object value, Consumer<Object> consumer) {
        if (value == null) {
            return;
        }
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                parseContainerValues(v, consumer);
            }
        } else if (value.getClass().isArray()) {
            int len = Array.getLength(value);
            for (int i = 0; i < len; i++) {
                parseContainerValues(Array.get(value, i), consumer);
            }
        } else {
            consumer.accept(value);
        }
    }

    /**
     * Appends one SQL condition per collected filter to the given SQL and gathers the parameters.
     * The clause function gives a format with two "%s": the first takes the filter's operator, the
     * second the placeholder ("?" or "(?,..)" for "in"). For example with
     * f -> " and t.ftext %s %s" a filter "like %cash%" adds " and t.ftext like ?" and the
     * parameter "%cash%".
     */
    public static PairTuple<String, List<Object>> convertToJoinSQL(String sql, QFilterBuilder builder, Function<QFilter, String> clause) {
        StringBuilder result = new StringBuilder(sql == null ? "" : sql);
        List<Object> params = new ArrayList<>();
        if (builder != null) {
            for (QFilter filter : builder.getFilters()) {
                String cp = filter.getCP();
                String holder;
                if ("in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp)) {
                    List<Object> values = new ArrayList<>();
                    parseContainerValues(filter.getValue(), values::add);
                    holder = buildSQLParamHolder(values.size());
                    params.addAll(values);
                } else {
                    holder = "?";
                    params.add(filter.getValue());
                }
                result.append(String.format(clause.apply(filter), cp, holder));
            }
        }
        return new PairTuple<>(result.toString(), params);
    }

    @Override
    public String toString() {
        return "QFilterBuilder" + filters;
    }

    private static boolean isValueFilter(QFilter filter) {
        String cp = filter.getCP();
        return "=".equals(cp) || "in".equalsIgnoreCase(cp);
    }

    private static String filterKey(QFilter filter) {
        return filter.getProperty() + '\u0001' + filter.getCP() + '\u0001' + Objects.toString(filter.getValue());
    }

    private static boolean matches(Set<String> props, QFilter filter) {
        return filter.getProperty() != null && props.contains(filter.getProperty().toLowerCase());
    }

    private static Set<String> toLowerSet(String... properties) {
        Set<String> result = new LinkedHashSet<>();
        if (properties != null) {
            for (String p : properties) {
                if (p != null) {
                    result.add(p.toLowerCase());
                }
            }
        }
        return result;
    }

    private static Object toList(Object values) {
        if (values != null && values.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            parseContainerValues(values, list::add);
            return list;
        }
        return values;
    }
}
