/*
 * Gathers query filters one by one through chained calls and hands them out as an array; clear
 * empties it for reuse.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 按"与"组合的过滤条件收集器
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>(4);

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    /**
     * null 条件忽略
     */
    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder clear() {
        filters.clear();
        return this;
    }

    public QFilter[] toArray() {
        // Each call returns a new array, so later adds do not change arrays already handed out.
        return filters.toArray(new QFilter[0]);
    }

    @Override
    public String toString() {
        return "QFBuilder" + filters;
    }
}
