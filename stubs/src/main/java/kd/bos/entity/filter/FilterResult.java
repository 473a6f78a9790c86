// Stand-in of the host platform (kd.bos.*): the filter a filter row stands for (null when the row is not built into one).
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterResult {

    private final QFilter qFilter;

    public FilterResult(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
