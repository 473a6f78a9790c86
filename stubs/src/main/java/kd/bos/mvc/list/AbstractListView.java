// Stand-in of the host platform (kd.bos.*): the view of a list: its rows (queried through the list's filters, setFilter and the data provider), selection, filter bar and list events.
package kd.bos.mvc.list;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.Registration;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The list's grid is its BillList control "billlistap" (made if the registration names none), its filter bar the
 * FilterContainer "filtercontainerap" (if registered). Rows: the show parameter's filters, the grid's filters, the
 * values last searched with in the filter bar, then setFilter; read by the provider (beforeCreateListDataProvider may
 * give another) over the list fields (id, number, name and the registered columns, unless changed).
 */
public abstract class AbstractListView extends BaseView implements IListView {

    public static final String BILL_LIST = "billlistap";
    public static final String FILTER_CONTAINER = "filtercontainerap";
    /** The filter bar's org field of a base-data list. */
    public static final String ORG_FIELD = "useorg.id";

    private final ControlFilters controlFilters = new ControlFilters();
    private final List<ListField> listFields = new ArrayList<>();
    private final List<IListColumn> listColumns = new ArrayList<>();
    private ListDataProvider provider;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private Map<String, List<Map<String, List<Object>>>> searchValues;
    private Object focusRowPkId;
    private int refreshCount;

    protected AbstractListView(ListShowParameter parameter, String formId, String entityId) {
        super(parameter, formId, entityId);
        listFields.add(new ListField("id"));
        listFields.add(new ListField("number"));
        listFields.add(new ListField("name"));
        for (String column : Registration.formColumns(formId)) {
            listFields.add(new ListField(column));
        }
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) getFormShowParameter();
    }

    public String getEntityTypeId() {
        return getEntityId();
    }

    public BillList getBillList() {
        Control control = getControls().get(BILL_LIST);
        if (!(control instanceof BillList)) {
            BillList billList = new BillList();
            billList.setKey(BILL_LIST);
            billList.setBillFormId(getListShowParameter().getBillFormId());
            addControl(billList);
            return billList;
        }
        return (BillList) control;
    }

    protected List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    /** Opening a list: initialize, registerListener, (tree lists: initializeTree), filterContainerInit, beforeCreateListColumns, beforeBindData, afterBindData, then its rows are queried. */
    @Override
    public void open() {
        for (AbstractFormPlugin p : plugins()) {
            p.initialize();
        }
        request();
        getBillList();
        openTree();
        fireFilterContainerInit();
        createColumns();
        bindData();
        refresh();
    }

    /** Tree lists set up their tree here. */
    protected void openTree() {
    }

    private void createColumns() {
        listColumns.clear();
        int seq = 0;
        for (ListField field : listFields) {
            ListColumn column = new ListColumn();
            column.setKey(field.getKey());
            column.setListFieldKey(field.getKey());
            column.setFieldName(field.getFieldName());
            column.setSeq(seq++);
            listColumns.add(column);
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, listColumns);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListColumns(args);
        }
        for (CreateListColumnsListener l : new ArrayList<>(getBillList().getCreateListColumnsListeners())) {
            l.createListColumns(args);
        }
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** The fields the list queries (a test may add some before a refresh). */
    public List<ListField> getListFields() {
        return listFields;
    }

    /** The filters of the list's rows before setFilter. */
    protected List<QFilter> listFilters() {
        List<QFilter> filters = new ArrayList<>();
        ListFilterParameter parameter = getListShowParameter().getListFilterParameter();
        if (parameter != null) {
            filters.addAll(parameter.getQFilters());
            if (parameter.getFilter() != null) {
                filters.add(parameter.getFilter());
            }
        }
        filters.addAll(getBillList().getGridFilters());
        if (searchValues != null) {
            for (List<Map<String, List<Object>>> section : searchValues.values()) {
                if (section == null) {
                    continue;
                }
                for (Map<String, List<Object>> row : section) {
                    List<Object> names = row.get("FieldName");
                    if (names != null && !names.isEmpty()) {
                        QFilter f = FilterContainerSearchClickArgs.toQFilter(String.valueOf(names.get(0)), row);
                        if (f != null) {
                            filters.add(f);
                        }
                    }
                }
            }
        }
        return filters;
    }

    /** Queries the rows again (setFilter, the provider). */
    @Override
    public void refresh() {
        refreshCount++;
        SetFilterEvent e = new SetFilterEvent(this, listFilters());
        for (AbstractListPlugin p : listPlugins()) {
            p.setFilter(e);
        }
        if (provider == null) {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
            for (AbstractListPlugin p : listPlugins()) {
                p.beforeCreateListDataProvider(args);
            }
            provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        }
        provider.setEntityId(getEntityId());
        provider.setQFilters(e.getQFilters());
        provider.setListFields(new ArrayList<>(listFields));
        rows = provider.getData(0, 0);
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    /** The rows the list shows. */
    public DynamicObjectCollection getListRows() {
        return rows;
    }

    /** Selects the rows with these ids (as the user would). */
    public void selectRows(Object... pks) {
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        for (Object pk : pks) {
            selection.add(toSelectedRow(getEntityId(), pk));
        }
        getBillList().select(selection);
        focusRowPkId = pks.length > 0 ? pks[0] : null;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject row : rows) {
            ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
            selected.setNumber(row.getString("number"));
            selected.setName(row.getString("name"));
            all.add(selected);
        }
        return all;
    }

    @Override
    public Object getFocusRowPkId() {
        if (focusRowPkId != null) {
            return focusRowPkId;
        }
        ListSelectedRowCollection selected = getSelectedRows();
        return selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue();
    }

    @Override
    public void clearSelection() {
        getBillList().clearSelection();
        focusRowPkId = null;
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    // ---- operations

    @Override
    protected ListSelectedRowCollection operationSelection() {
        return getSelectedRows();
    }

    /** new, modify and view show the bill; refresh and close; the entity's operations run on the selected rows, then the list refreshes. */
    @Override
    protected OperationResult doOperation(FormOperate operate) {
        String key = operate.getOperateKey();
        OperationResult result = new OperationResult();
        switch (key) {
            case "new":
                showBill(null, OperationStatus.ADDNEW);
                break;
            case "modify":
                showBill(getFocusRowPkId(), OperationStatus.EDIT);
                break;
            case "view":
                showBill(getFocusRowPkId(), OperationStatus.VIEW);
                break;
            case "refresh":
                refresh();
                break;
            case "close":
                close();
                break;
            default:
                if (isEntityOperation(key)) {
                    result = OperationRunner.execute(key, getEntityId(), getSelectedRows().getPrimaryKeyValues(), operate.getOption());
                    refresh();
                }
                break;
        }
        return result;
    }

    /** Shows the bill of a row (beforeShowBill first). */
    public void showBill(Object pk, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getListShowParameter().getBillFormId());
        parameter.setPkId(pk);
        parameter.setStatus(status);
        Control tree = getControls().get("treeview");
        if (pk == null && tree instanceof TreeView && !((TreeView) tree).getTreeState().getSelectedNodes().isEmpty()) {
            // a list of grouped base data gives a new bill the group node selected in its tree
            parameter.setCustomParam(GROUP, ((TreeView) tree).getTreeState().getSelectedNodes().get(0).get("id"));
        }
        if (pk == null) {
            // a new row takes the list's org: the one chosen in its filter bar, else the user's
            String org = getPageCache().get("createOrg");
            parameter.setCustomParam(LIST_ORG, org != null ? Long.valueOf(org) : RequestContext.get().getOrgId());
        }
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, parameter);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeShowBill(e);
        }
        showForm(parameter);
    }

    // ---- the user's list events

    /** A click on an item of the list's toolbar (toolbarap). */
    @Override
    public boolean fireItemClick(String itemKey) {
        return fireItemClick("toolbarap", itemKey);
    }

    private ListRowClickEvent rowClick(Object pk) {
        selectRows(pk);
        return new ListRowClickEvent(getBillList(), getSelectedRows());
    }

    /** A click on the row with this id: it becomes the selection; to the plug-ins and the grid's listeners. */
    public void fireListRowClick(Object pk) {
        request();
        ListRowClickEvent e = rowClick(pk);
        for (AbstractListPlugin p : listPlugins()) {
            p.listRowClick(e);
        }
        for (ListRowClickListener l : new ArrayList<>(getBillList().getListRowClickListeners())) {
            l.listRowClick(e);
        }
    }

    /** A double click on the row with this id: to the plug-ins and the grid's listeners, then its bill is shown. */
    public void fireListRowDoubleClick(Object pk) {
        request();
        ListRowClickEvent e = rowClick(pk);
        for (AbstractListPlugin p : listPlugins()) {
            p.listRowDoubleClick(e);
        }
        for (ListRowClickListener l : new ArrayList<>(getBillList().getListRowClickListeners())) {
            l.listRowDoubleClick(e);
        }
        showBill(pk, OperationStatus.EDIT);
    }

    /** A click on a hyperlink cell of a row: to the plug-ins; unless cancelled, the row's bill is shown. */
    public void fireBillListHyperLinkClick(String fieldName, int row) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getBillList(), fieldName, row));
        for (AbstractListPlugin p : listPlugins()) {
            p.billListHyperLinkClick(args);
        }
        if (!args.isCancel() && row >= 0 && row < rows.size()) {
            showBill(rows.get(row).getPkValue(), OperationStatus.EDIT);
        }
    }

    private FilterContainer filterContainer() {
        Control control = getControls().get(FILTER_CONTAINER);
        if (control instanceof FilterContainer) {
            return (FilterContainer) control;
        }
        FilterContainer container = new FilterContainer();
        container.setKey(FILTER_CONTAINER);
        addControl(container);
        return container;
    }

    /** The filter bar is set up (its common columns from the registration): filterContainerInit with its columns. */
    public void fireFilterContainerInit() {
        FilterContainer container = filterContainer();
        if (container.getCommonFilterColumns().isEmpty()) {
            for (String field : Registration.formFilterColumns(getFormId())) {
                CommonFilterColumn column = new CommonFilterColumn(field);
                if (ORG_FIELD.equals(field) && RequestContext.get().getOrgId() != 0L) {
                    // the org column of a base-data list starts on the user's current org
                    column.setDefaultValues(RequestContext.get().getOrgId());
                }
                container.getCommonFilterColumns().add(column);
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(container,
                container.getCommonFilterColumns(), container.getSchemeFilterColumns(), container.getFastFilterColumns()));
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerInit(args);
        }
    }

    /**
     * A search with these filter values by section (customfilter, schemefilter, fastfilter; rows of FieldName,
     * Compare, Value): the values are kept (filter bar, page cache), filterContainerSearchClick, the control filters,
     * filterContainerAfterSearchClick, then the rows are queried with them.
     */
    public void fireFilterContainerSearchClick(Map<String, List<Map<String, List<Object>>>> filterValues) {
        FilterContainer container = filterContainer();
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(container, filterValues));
        searchValues = filterValues;
        List<Map<String, List<Object>>> fast = filterValues.get("fastfilter");
        List<Map<String, List<Object>>> custom = filterValues.get("customfilter");
        // the filter bar keeps the values searched with before the plug-ins hear of the search
        container.setCachedFilterValues(new FilterContainerFilterValues(
                fast == null ? null : new FilterKeyValueCollections("fastfilter", fast),
                custom == null ? null : new FilterKeyValueCollections("customfilter", custom)));
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerSearchClick(args);
        }
        for (List<Map<String, List<Object>>> section : filterValues.values()) {
            if (section == null) {
                continue;
            }
            for (Map<String, List<Object>> row : section) {
                List<Object> names = row.get("FieldName");
                if (names != null && !names.isEmpty() && row.get("Value") != null) {
                    controlFilters.setFilter(String.valueOf(names.get(0)), row.get("Value"));
                    if (ORG_FIELD.equals(names.get(0)) && !row.get("Value").isEmpty()) {
                        // a base-data list keeps the org chosen in its filter bar as the org it creates data for
                        getPageCache().put("createOrg", String.valueOf(row.get("Value").get(0)));
                    }
                }
            }
        }
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerAfterSearchClick(args);
        }
        refresh();
    }

    /** The selection list of a filter bar field is about to open: to the plug-ins; returns the event. */
    public BeforeFilterF7SelectEvent fireFilterContainerBeforeF7Select(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(filterContainer(), fieldName, new ArrayList<>());
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerBeforeF7Select(e);
        }
        return e;
    }

    /**
     * An export of the list into a file: beforeQueryOfExport with the list's filters, the rows (the selected ones if
     * any) are loaded, afterQueryOfExport, then afterExportFile with the file.
     */
    public DynamicObject[] fireExport(File file, String fileName) {
        List<QFilter> filters = listFilters();
        BeforeQueryOfExportEvent before = new BeforeQueryOfExportEvent(this, filters.toArray(new QFilter[0]));
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeQueryOfExport(before);
        }
        if (!getSelectedRows().isEmpty()) {
            filters.add(new QFilter("id", "in", getSelectedRows().getPrimaryKeyValues()));
        }
        DynamicObject[] values = BusinessDataServiceHelper.load(getEntityId(), "id", filters.toArray(new QFilter[0]));
        AfterQueryOfExportEvent after = new AfterQueryOfExportEvent(this, values);
        for (AbstractListPlugin p : listPlugins()) {
            p.afterQueryOfExport(after);
        }
        ExportFileEvent exported = new ExportFileEvent(this, file, fileName);
        for (AbstractListPlugin p : listPlugins()) {
            p.afterExportFile(exported);
        }
        return values;
    }
}
