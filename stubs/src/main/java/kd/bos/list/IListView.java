// Stand-in of the host platform (kd.bos.*): the view of a list: its rows, the selected rows, the filters its controls set.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentListAllRowCollection();

    Object getFocusRowPkId();

    void clearSelection();

    void refresh();

    ControlFilters getControlFilters();
}
