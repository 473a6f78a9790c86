/*
 * Drives the business-item tree list, which runs in two modes chosen by the formFlag custom
 * parameter: the normal list, or a related-expense-item list that shows each item's linked expense
 * items in an extra column. The list events share one piece of state, the "useorg" page-cache
 * entry. filterContainerInit and filterContainerSearchClick write it from the use-org filter. The
 * data provider and the permission check read it. Toolbar clicks check that rows are selected and
 * the user has permission for the cached org, then open a setting form with the selected ids. Two
 * of those forms refresh the list when closed.
 */
package kd.fi.bd.formplugin.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.util.ObjectCloneUtils;

public class BusinessItemListPlugin extends AbstractTreeListPlugin implements IConfirmCallBack {

    /**
     * Maps each guarded toolbar key to the permission item id passed to PermissionServiceHelper.
     * Only these three keys get the selection and permission checks in itemClick.
     */
    private static Map<String, String> permissionMap = new HashMap<>(3);
    static {
        permissionMap.put("bar_relexpenseitem", "179RJS1F50K1");
        permissionMap.put("bar_reldept", "16GQ/V1JKINU");
        permissionMap.put("bar_setrelation", "16GPR4V8UBYN");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Runs before data binding, so each mode's toolbar buttons are hidden before the user can
        // click them.
        setButtonVisible();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Holds every selected row, not just the first. It is null when the view is not a list
        // view, and the check below treats null the same as an empty selection.
        ListSelectedRowCollection selectedRows = getSelectedFirstRowKey();

        // Fetched on every click but used only by the bar_reldept branch, as the fallback org.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();

        // Keys outside permissionMap skip both checks and fall through to the switch's default
        // branch.
        if (permissionMap.containsKey(itemKey)) {
            if (selectedRows == null || selectedRows.size() == 0) {
                getView().showTipNotification(
                        ResManager.loadKDString(" 请选择要执行的数据。",
                                "BusinessItemListPlugin_2",
                                "fi-bd-formplugin", new Object[0]));
                return;
            }

            // The permission is checked against the org in the "useorg" page cache, so it follows
            // the last use-org filter value, not the selected rows' orgs.
            if (!permission(itemKey)) {
                if (itemKey.equals("bar_reldept")) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("您没有当前组织下“报账业务类型”的“关联部门”的权限。",
                                    "BusinessItemListPlugin_3",
                                    "fi-bd-formplugin", new Object[0]));
                }
                if (itemKey.equals("bar_setrelation")) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("您没有当前组织下“报账业务类型”的“关联单据”的权限。",
                                    "BusinessItemListPlugin_4",
                                    "fi-bd-formplugin", new Object[0]));
                }
                if (itemKey.equals("bar_relexpenseitem")) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("您没有当前组织下“报账业务类型”的“关联业务项目”的权限。",
                                    "BusinessItemListPlugin_5",
                                    "fi-bd-formplugin", new Object[0]));
                }
                return;
            }
        }

        FormShowParameter showParameter = new FormShowParameter();
        switch (itemKey) {
            case "bar_relexpenseitem":
                createFormShowParameter("bd_busitemrelexp_setting", showParameter, selectedRows);
                // Passes the cached use org on, so the setting form works in the same org the list
                // is filtered by.
                showParameter.setCustomParam("useorg", this.getPageCache().get("useorg"));
                // The action id matches a case in closedCallBack, so the list refreshes when this
                // form closes. bar_reldept sets no callback, so closing that form leaves the list
                // as it is.
                showParameter.setCloseCallBack(new CloseCallBack(this, "bd_busitemrelexp_setting"));
                getView().showForm(showParameter);
                break;
            case "bar_reldept":
                createFormShowParameter("bd_busitemreldept_setting", showParameter, selectedRows);
                addOrgToParam(showParameter, rootOrgId);
                getView().showForm(showParameter);
                break;
            case "bar_setrelation":
                createFormShowParameter("bd_busitembill_setting", showParameter, selectedRows);
                showParameter.setCloseCallBack(new CloseCallBack(this, "bd_busitembill_setting"));
                showParameter.setStatus(OperationStatus.EDIT);
                getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        String useOrg = getPageCache().get("useorg");
        // The custom provider is installed only in related-expense-item mode and only once a use
        // org has been cached, because the relation query needs an org id.
        if (isRelExpenseItem() && StringUtils.isNotEmpty(useOrg)) {
            super.beforeCreateListDataProvider(args);
            args.setListDataProvider(new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    DynamicObjectCollection dynObjs = super.getData(start, limit);
                    // Adds a string property to the page's row type so that
                    // busItem.set("relexpenseitem", ...) below has a field to write to.
                    dynObjs.getDynamicObjectType().addProperty(new DynamicSimpleProperty("relexpenseitem", String.class, null));
                    // Keyed by primary key, so the ids passed to the relation query are distinct.
                    Map<Object, DynamicObject> data = new HashMap<>(16);
                    dynObjs.forEach(v -> {
                        DynamicObject object = data.put(v.getPkValue(), v);
                    });
                    // An empty page skips the relation query entirely.
                    if (data.size() > 0) {
                        Map<Object, StringBuilder> relation = setRelExpenseItem(data.keySet(), useOrg);
                        dynObjs.forEach(busItem -> {
                            StringBuilder expenseSBuilder = relation.get(busItem.getPkValue());
                            if (expenseSBuilder != null && expenseSBuilder.length() > 0) {
                                // Drops the trailing comma left by setRelExpenseItem, so the
                                // builder "A,B," is shown as "A,B". Rows with no relation keep the
                                // column empty.
                                expenseSBuilder.deleteCharAt(expenseSBuilder.length() - 1);
                                busItem.set("relexpenseitem", expenseSBuilder.toString());
                            }
                        });
                    }
                    return dynObjs;
                }
            });
        }

    }

    /**
     * Returns, for each business-item id that has relations, a builder of the names of its related
     * expense items, each followed by a comma. Only expense items visible to the given org count,
     * so a relation to an item outside that org is left out.
     */
    private Map<Object, StringBuilder> setRelExpenseItem(Set<Object> busItemIds, String useOrg) {
        QFilter qFilters = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", Long.parseLong(useOrg));
        // A limit of -1 is passed so the query is not capped at a page size.
        List<Object> expItemIds = QueryServiceHelper.queryPrimaryKeys("er_expenseitemedit", new QFilter[]{qFilters}, null, -1);
        QFilter filter = new QFilter("businessitem.id", "in", busItemIds);
        filter.and("expenseitem.id", "in", expItemIds);
        // Loads only the relation rows for the business items on the current page whose expense
        // item is in the org-visible set.
        DynamicObject[] relExpenseItems = BusinessDataServiceHelper.load("bd_busitemrelexpitem_", "businessitem,expenseitem", new QFilter[]{filter});
        Map<Object, StringBuilder> relation = new HashMap<>(16);
        for (DynamicObject relItem : relExpenseItems) {
            DynamicObject businessItem = (DynamicObject) relItem.get("businessitem");
            DynamicObject expenseItem = (DynamicObject) relItem.get("expenseitem");
            Object businessItemId = businessItem.getPkValue();
            StringBuilder expenseSBuilder = relation.get(businessItemId);
            // Creates the builder the first time a business item is seen. Later relations for the
            // same item append to it.
            if (expenseSBuilder == null) {
                expenseSBuilder = new StringBuilder();
                relation.put(businessItemId, expenseSBuilder);
            }
            expenseSBuilder.append(expenseItem.get("name")).append(',');
        }
        return relation;
    }

    /**
     * Only in related-expense-item mode: takes out the related-bill-type and create-org columns,
     * turns off the number hyperlink, and adds the related expense item column.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        if (isRelExpenseItem()) {
            List<IListColumn> columns = args.getListColumns();
            // Iterates over a clone because the loop removes elements from the live columns list.
            List<IListColumn> columnsCopy = (List<IListColumn>) ObjectCloneUtils.cloneObject(columns);
            columnsCopy.forEach(column -> {
                if (column.getListFieldKey().equals("relbilltype") || column.getListFieldKey().equals("createorg.name")) {
                    columns.remove(column);
                }
                if (column.getListFieldKey().equals("number")) {
                    column.setHyperlink(false);
                }
            });
            ListColumn relExpenseItem = createListColumn("relexpenseitem",
                    ResManager.loadKDString("关联业务项目", "BusinessItemListPlugin_1", "fi-bd-formplugin", new Object[0]), 3);
            // Inserted at position 3, which matches the seq 3 given to createListColumn.
            columns.add(3, relExpenseItem);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        // Only the two setting forms that register a close callback trigger a refresh, so their
        // changes show in the list.
        if ("bd_busitembill_setting".equals(actionId) || "bd_busitemrelexp_setting".equals(actionId)) {
            IListView view = (IListView) getView();
            view.refresh();
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        // A caller can pass a serialized QFilter as "treeFilter". It is appended to the tree
        // model's filters each time a node refreshes.
        final Object treeFilterObj = this.getView().getFormShowParameter().getCustomParam("treeFilter");
        if (treeFilterObj != null) {
            QFilter treeFilter = QFilter.fromSerializedString(treeFilterObj.toString());
            List<QFilter> treeFilters = this.getTreeModel().getTreeFilter();
            treeFilters.add(treeFilter);
        }
        TreeListModel treeListModel = (TreeListModel) e.getSource();
        Map<String, Object> map = new HashMap<>();
        // Tree nodes are always listed by number in ascending order.
        map.put("order", "number asc");
        treeListModel.setQueryParas(map);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (isRelExpenseItem()) {
            // In related-expense-item mode only leaf business items are listed.
            e.getQFilters().add(QFilter.of("isleaf=?", Boolean.TRUE));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // In normal mode the related-expense-item scheme filter column is taken out, since that
        // mode has no such column. The break stops the loop right after the removal, so it never
        // goes on over the list it just changed.
        if (!isRelExpenseItem()) {
            List<FilterColumn> filterColumns = args.getSchemeFilterColumns();
            for (final FilterColumn filterColumn : filterColumns) {
                if (filterColumn.getFieldName().equals("relexpenseitem")) {
                    args.getSchemeFilterColumns().remove(filterColumn);
                    break;
                }
            }
        }

        // Seeds the "useorg" cache from the default value of the use-org common filter, so the
        // data provider and the permission check have an org before the first search.
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        for (final FilterColumn filterColumn : filterColumns) {
            if (!"useorg.id".equals(filterColumn.getFieldName())) {
                continue;
            }
            List<Object> values = filterColumn.getDefaultValues();
            if (values != null && values.size() > 0) {
                getPageCache().put("useorg", values.get(0) + "");
            }
            break;
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Scheme filters on relexpenseitem cannot be applied to the business-item list directly.
        // Each one is replaced by a number IN filter built from the relation entity.
        List<Map<String, List<Object>>> schemeFilters = (List<Map<String, List<Object>>>) args.getFilterValues().get("schemefilter");
        if (schemeFilters != null && schemeFilters.size() > 0) {
            // The loop runs over a clone because the body removes from and adds to the original
            // list.
            List<Map<String, List<Object>>> schemeFiltersCopy = (List<Map<String, List<Object>>>) ObjectCloneUtils.cloneObject(schemeFilters);
            schemeFiltersCopy.forEach(schemeFilter -> {
                if (schemeFilter.get("FieldName").contains("relexpenseitem")) {
                    QFilter qFilter = args.getQFilter("relexpenseitem");
                    // Points the filter and every nested filter at expenseitem.name, so the user's
                    // condition is evaluated on the relation entity.
                    qFilter.__setProperty("expenseitem.name");
                    qFilter.getNests(true).forEach(qFilterNest ->
                            qFilterNest.getFilter().__setProperty("expenseitem.name"));
                    DynamicObject[] relExpenseItems = BusinessDataServiceHelper.load("bd_busitemrelexpitem_", "businessitem", new QFilter[]{qFilter});
                    Set<String> busItemIds = new HashSet<>(16);
                    // Keeps the IN list non-empty, so a condition that matches no relation still
                    // yields a number filter rather than an empty value list.
                    busItemIds.add("null");
                    for (DynamicObject item : relExpenseItems) {
                        busItemIds.add(item.get("businessitem.number") + "");
                    }
                    // The clone's entry is passed to remove, and the rewritten number filter is
                    // then added to the live list that drives the search.
                    schemeFilters.remove(schemeFilter);
                    schemeFilters.add(getNewSchemeFilter(busItemIds));
                }
            });
        }

        // In both modes a search re-caches useorg, so the permission check follows the filtered org,
        // but only when the first common filter field is useorg.id and it has a value.
        Map<String, List<Object>> filters = args.getCurrentCommonFilter();
        if (filters == null) {
            return;
        }
        List<Object> fieldName = filters.get("FieldName");
        if (fieldName == null || fieldName.size() <= 0) {
            return;
        }
        if (!"useorg.id".equals(fieldName.get(0))) {
            return;
        }
        List<Object> value = filters.get("Value");
        if (value == null || value.size() <= 0) {
            return;
        }
        this.getPageCache().put("useorg", value.get(0) + "");
    }

    /**
     * Passes the selected primary keys as strings in "busitems" and opens the form in a new main
     * tab. A null selection gives an empty list.
     */
    private void createFormShowParameter(String formId, FormShowParameter showParameter, ListSelectedRowCollection selectedRows) {
        List busItems = new ArrayList(8);
        if (null != selectedRows) {
            selectedRows.forEach(selectedRow ->
                busItems.add(selectedRow.getPrimaryKeyValue().toString())
            );
        }
        showParameter.setCustomParam("busitems", busItems);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    }

    private void addOrgToParam(FormShowParameter showParameter, long rootOrgId) {
        // Cast to ListView because the control filters are read from the list.
        ListView list = (ListView) getView();
        ControlFilters filters = list.getControlFilters();
        List<Object> orgs = filters.getFilter("useorg.id");
        String org;
        if (orgs == null || orgs.size() == 0) {
            long orgId = RequestContext.get().getOrgId();
            // With no use-org filter the request's org is used, and an org id of 0 falls back to
            // the root org. For example, no filter and org 0 gives the root org id.
            orgId = orgId == 0 ? rootOrgId : orgId;
            org = orgId + "";
        } else {
            org = orgs.get(0).toString();
        }
        showParameter.setCustomParam("org", org);
    }

    /**
     * 获取列表选中行
     */
    private <T> T getSelectedFirstRowKey() {
        // The unchecked cast to T lets the caller take the result as a ListSelectedRowCollection.
        IFormView iFormView = getView();
        if (!(iFormView instanceof IListView)){
            return null;
        }
        IListView listView = (IListView) iFormView;
        return (T) listView.getSelectedRows();
    }

    // 将数据中的组织取出，去重
    private Set<Long> getSelectDataCreateOrg(ListSelectedRowCollection selectedRows){
        // Builds the set of create-org ids of the selected rows. It loads them from the cache by
        // primary key and collects them into a Set, so rows that share an org give one id.
        List<Object> pks = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // 查询选中业务类型的创建组织id
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bd_businessitem", "createorg",
                new QFilter[]{new QFilter("id", "in", pks)});
        return loadFromCache.values().stream().map(v -> v.getLong("createorg.id")).collect(Collectors.toSet());
    }

    /**
     * Builds a scheme filter in the same map shape as those in the search args: number IN the
     * given values, with empty brackets and logic 0.
     */
    private Map<String, List<Object>> getNewSchemeFilter(Set<String> busItemIds) {
        Map<String, List<Object>> newFilter = new HashMap<>();
        newFilter.put("FieldName", Collections.singletonList("number"));
        newFilter.put("Compare", Collections.singletonList(CompareTypeEnum.IN.getId()));
        newFilter.put("Value", new ArrayList(busItemIds));
        newFilter.put("Left", Collections.singletonList(""));
        newFilter.put("Right", Collections.singletonList(""));
        newFilter.put("Logic", Collections.singletonList(0));
        return newFilter;
    }

    private boolean isRelExpenseItem() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        String formFlag = (String) showParameter.getCustomParam("formFlag");
        // Any formFlag other than "relexpenseitem", including none, means normal mode.
        return StringUtils.isNotEmpty(formFlag) && formFlag.equals("relexpenseitem");
    }

    /**
     * Builds a column whose key, list field key and field name are all the same key, so it binds
     * to the dynamic property of that name added by the data provider.
     */
    private ListColumn createListColumn(String key, String caption, int colIndex) {
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        col.setFieldName(key);
        col.setSeq(colIndex);
        col.setVisible(11);
        return col;
    }

    // 判断当前用户是否有权限
    private boolean permission(String operationKey) {
        // The permission check is scoped to the fibd app, the current user, the cached use org and
        // the bd_businessitem entity.
        String appId = AppMetadataCache.getAppInfo("fibd").getId();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        long sscId = Long.parseLong(this.getPageCache().get("useorg"));
        String permissionId = permissionMap.get(operationKey);
        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, "bd_businessitem", permissionId);
        // Only a result of 1 grants access. Any other value means no permission.
        if (result == 1) {
            return true;
        }
        return false;
    }

    private void setButtonVisible() {
        // Related-expense-item mode hides the edit and relation buttons. Normal mode hides only
        // the related-expense-item button, so each mode shows just its own actions.
        if (isRelExpenseItem()) {
            getView().setVisible(Boolean.FALSE, new String[]{"tblnew", "tbldel", "tblassign", "tbldisable", "bar_manage",
                    "bar_reldept","bar_setrelation", "baritemap"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"bar_relexpenseitem"});
        }
    }

}
