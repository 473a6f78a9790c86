// Stand-in of the host platform (kd.bos.*): base of custom compare types of filters: turns a filter row into a QFilter (or a script filter).
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public abstract class AbstractFilterContantParser {

    protected abstract QFilter getQFilter(FilterContantParserArgs args);

    protected abstract String getScriptFilter(FilterContantParserArgs args);

    /** What the filter engine calls: the QFilter of the parsed row. */
    public QFilter parse(FilterContantParserArgs args) {
        return getQFilter(args);
    }
}
