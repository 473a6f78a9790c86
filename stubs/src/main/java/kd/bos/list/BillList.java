// Stand-in of the host platform (kd.bos.*): the grid of a list: the bill form it lists, its filters, its selected rows and the listeners of its rows and columns.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.PagerClickListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.Registration;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Keeps the grid's form id, filters, selection and listeners in plain fields. getData queries only
 * id, number and name of the form's entity under the grid filters, ordered by number.
 * selectAllRows takes all rows from the view when it is a list view, and otherwise builds them
 * from getData. refresh only counts its calls and, in a list view, refreshes that view.
 */
public class BillList extends Control {

    private String billFormId;
    private QFilter filter;
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private final List<PagerClickListener> pagerClickListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private int refreshCount;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** The filters of the grid itself (its filter and filter parameter). */
    public List<QFilter> getGridFilters() {
        List<QFilter> filters = new ArrayList<>(filterParameter.getQFilters());
        if (filterParameter.getFilter() != null) {
            filters.add(filterParameter.getFilter());
        }
        if (filter != null) {
            filters.add(filter);
        }
        return filters;
    }

    /** The rows of the grid when it stands in a form (a list view queries its own). */
    public DynamicObjectCollection getData() {
        String entity = Registration.formEntity(billFormId);
        return QueryServiceHelper.query(entity, "id,number,name", getGridFilters().toArray(new QFilter[0]), "number");
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Selects these rows (as the user would). */
    public void select(ListSelectedRowCollection rows) {
        selectedRows.clear();
        selectedRows.addAll(rows);
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public void selectAllRows() {
        ListSelectedRowCollection all;
        if (getView() instanceof IListView) {
            all = ((IListView) getView()).getCurrentListAllRowCollection();
        } else {
            all = new ListSelectedRowCollection();
            for (DynamicObject row : getData()) {
                ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
                selected.setNumber(row.getString("number"));
                selected.setName(row.getString("name"));
                all.add(selected);
            }
        }
        select(all);
    }

    public void refresh() {
        refreshCount++;
        if (getView() instanceof IListView) {
            ((IListView) getView()).refresh();
        }
    }

    public void refreshData() {
        refresh();
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return listRowClickListeners;
    }

    public void addPagerClickListener(PagerClickListener listener) {
        pagerClickListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    public List<CreateListColumnsListener> getCreateListColumnsListeners() {
        return createListColumnsListeners;
    }
}
