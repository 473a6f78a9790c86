// Stand-in for outside code (finance extension library): what a custom flex filter plug-in answers: its filter, and whether the system's own filters are dropped.
package kd.bos.ext.fi.gl.flexplugin;

import kd.bos.orm.query.QFilter;

public class FilterInfo {

    private final QFilter filter;
    private final boolean ignoreSysFilter;

    public FilterInfo(QFilter filter, boolean ignoreSysFilter) {
        this.filter = filter;
        this.ignoreSysFilter = ignoreSysFilter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public boolean isIgnoreSysFilter() {
        return ignoreSysFilter;
    }
}
