// Stand-in of the host platform (kd.bos.*): before the rows of a list export are queried: the list's filters.
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.orm.query.QFilter;

public class BeforeQueryOfExportEvent extends EventObject {

    private final QFilter[] filters;

    public BeforeQueryOfExportEvent(Object source, QFilter[] filters) {
        super(source);
        this.filters = filters;
    }

    public QFilter[] getFilters() {
        return filters;
    }
}
