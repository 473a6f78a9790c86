/*
 * Backs the chart-of-accounts tree list by keeping the current account table and org in the page
 * cache and filtering the left tree on that table. The filter events fill the table combo with the
 * enabled tables of the chosen org and its superior orgs. They store the chosen table under
 * "accTableId" and refresh the tree. beforeClick, refreshNode, the operations and the bill-opening
 * hook all read that cached table, and getContainer merges it with the org taken from the filter
 * bar. Deletes are logged in beforeDoOperation and finished in afterDoOperation, which marks as
 * leaves any parents left without children. A custom data provider fills joined text columns for
 * currencies, check items and defaults, and the export hooks widen entry columns and fold each
 * account's entry rows into one row.
 */
package kd.fi.bd.formplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.ContextUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 会计科目树列表插件
 */
public class AccountTreeList extends AbstractTreeListPlugin {

    /**
     * Used only by afterExportFile, which logs any workbook failure here before rethrowing it as a
     * KDBizException.
     */
    private static final Log LOGGER = LogFactory.getLog(AccountTreeList.class);
    /**
     * Set to true by filterContainerSearchClick and not reset anywhere in this class. Once it is
     * set, filterContainerInit no longer fills the table combo or initializes the tree.
     */
    private boolean isClickSearch = false;
    /**
     * Also used as the close-callback action id. itemClick registers "isversion" on the versioning
     * form, and closedCallBack matches this constant to refresh the list when that form closes.
     */
    protected static final String ISVERSION = "isversion";
    /**
     * Field name of the account table column in the filter bar. It is also a property name that
     * initializeTree looks for in the list filter parameters.
     */
    private static final String ACCOUNTTABLE_ID = "accounttable.id";
    /**
     * Field name of the use-org column in the filter bar. It is matched in the cached custom
     * filter values and in the init columns.
     */
    private static final String USEORG_ID = "useorg.id";
    /**
     * Page cache key for the default org. filterContainerInit fills it when the filter bar has no
     * org column, and the search and getContainer fall back to it.
     */
    private static final String DEFORG = "deforg";
    /**
     * Property path of the parent id, used when reading query rows in the delete handling.
     */
    private static final String PARENTID = "parent.id";

    /**
     * Page cache key for the current account table id. The same key is also used in the map
     * returned by getContainer and in the custom params passed to the account form on copy.
     */
    private static final String CACHEKEY_ACCOUNTTABLEID = "accTableId";
    /**
     * Page cache key for the org whose tables last filled the combo. filterContainerSearchClick
     * compares the newly chosen org with it to decide whether the combo must be reloaded.
     */
    private static final String CACHEKEY_LASTORGID = "lastorgId";
    /**
     * Key under which the filter container's own page cache keeps its serialized filter values.
     * getFilterValue reads it through the container's view, not through this plugin's page cache.
     */
    private static final String PC_FILTERVALUES = "filtercontainerap_cachedFilterValues";

    /**
     * Cancels the registered button clicks (btnnew, btnedit, btndel) when no account table is
     * cached. parseAccountTableIdToLong turns a blank id into 0, so both a missing entry and a
     * blank entry give the tip and cancel the click.
     */
    @Override
    public void beforeClick(BeforeClickEvent e) {
        super.beforeClick(e);
        String accTableId = this.getPageCache().get(CACHEKEY_ACCOUNTTABLEID);
        if (accTableId == null || parseAccountTableIdToLong(accTableId).longValue() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前科目表为空，请选择科目表", "AccountTreeList_11", "fi-bd-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    /**
     * Builds one page cache key per org, so getAccountTableComboItems caches a separate combo list
     * for each org. For org 100 the key is "TableComboItem+100".
     */
    private static String getTableComboItemKey(long orgId) {
        // 用于缓存对应的组织及所属的科目表
        return String.format("TableComboItem+%d", orgId);
    }

    /**
     * Returns null until the filter container has cached any values; otherwise it deserializes the
     * fast, custom and other filter values together.
     */
    private FilterContainerFilterValues getFilterValue() {
        // 获得缓存的FilterValue，包含FastFilterValues,CustomFilterValues和OtherFilterValues
        FilterContainer filterContainer = getControl("filtercontainerap");
        IPageCache pageCache = filterContainer.getView().getService(IPageCache.class);
        String filterValueStr = pageCache.get(PC_FILTERVALUES);
        if (filterValueStr == null) {
            return null;
        }
        return FilterContainerFilterValues.deSerialize(filterValueStr);
    }

    /**
     * 获得设置在自定义过滤条中的组织/科目表值
     *
     * @param fieldName 对应的字段
     * @return 选择的组织/科目表
     */
    private Long getCustomFilterId(String fieldName) {
        // Searches the "other" filter values for the entry whose first FieldName equals fieldName
        // and converts its first Value to a Long. For example, FieldName ["useorg.id"] and Value
        // ["100"] give 100L. The result stays null when nothing is cached, when no entry matches
        // or when the Value list is empty. A blank value returns null at once. A later matching
        // entry overwrites an earlier one, and a non-numeric value throws NumberFormatException
        // from Long.valueOf.
        Long result = null;
        FilterContainerFilterValues filterValues = getFilterValue();
        if (filterValues == null) {
            return result;
        }
        FilterKeyValueCollections otherFilterValues = filterValues.getOtherFilterValues();
        // The values are only looked at when the "other" collection is keyed as "customfilter";
        // any other key leaves the result null.
        if (otherFilterValues != null && otherFilterValues.getFilterKey().equalsIgnoreCase("customfilter")) {
            List<Map<String, List<Object>>> filterValuesList = otherFilterValues.createFilterValuesList();
            for (Map<String, List<Object>> map : filterValuesList) {
                List<Object> name = map.get("FieldName");
                // Each entry map is expected to carry a non-empty FieldName list; its first
                // element is the field key being compared.
                if (name.get(0).equals(fieldName)) {
                    List<Object> values = map.get("Value");
                    if (!values.isEmpty()) {
                        String value = (String) values.get(0);
                        if (StringUtils.isBlank(value)) {
                            return null;
                        }
                        result = Long.valueOf(value);
                    }

                }
            }
        }

        return result;
    }

    /**
     * Runs when the filter bar is searched. It marks that a search happened and reads the org and
     * table from the cached custom filter. It then looks for the account table entry in the
     * event's custom filter values. It resolves the org, reloads the table list when the org
     * changed since the last search, and swaps in a valid table if needed. Finally it caches the
     * table and re-filters the tree only when the table differs from the cached one.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        isClickSearch = true;
        Long customFilterOrgId = getCustomFilterId(USEORG_ID);
        Long customFilterTableId = getCustomFilterId(ACCOUNTTABLE_ID);
        //查询科目版本
        ListShowParameter par = (ListShowParameter) this.getView().getFormShowParameter();
        // On the version list page, the "resetfilter" flag makes setFilter stop adding the passed
        // account numbers, so later searches are not narrowed to them.
        if ("bd_accountversion".equals(par.getBillFormId())) {
            this.getPageCache().put("resetfilter", "1");
        }
        IPageCache pageCache = getPageCache();
        // 查询事件，将过滤条件中的会计科目表设置到tree中
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();

        // Without custom filter values there is no table to apply, so the tree and the cache are
        // left unchanged.
        List<Map<String, List<Object>>> customfilterList = filterValues.get("customfilter");
        if (customfilterList == null || customfilterList.isEmpty()) {
            return;
        }

        for (Map<String, List<Object>> filed : customfilterList) {
            String filedName = filed.get("FieldName").get(0).toString();
            if (ACCOUNTTABLE_ID.equals(filedName)) {
                // While the fast filter has values, the search does not touch the tree or the
                // table cache. filterContainerInit and initializeTree likewise skip the tree
                // filter when fast filter values exist.
                List<Map<String, List<Object>>> fastlist = filterValues.get("fastfilter");
                if (fastlist != null && !fastlist.isEmpty()) {
                    return;
                }

                if (filed.get("Value").isEmpty()) {
                    return;
                }

                // When the custom filter has no org, the cached default org is used. If there is
                // none, the method stops without caching a table.
                if (customFilterOrgId == null) {
                    String deforg = this.getPageCache().get(DEFORG);
                    if (deforg == null) {
                        return;
                    }
                    customFilterOrgId = Long.valueOf(deforg);
                }
                // 切换组织时，需要刷新下拉列表
                String lastOrgId = pageCache.get(CACHEKEY_LASTORGID);
                // The previous table is read before the cache is overwritten below, so the change
                // check can compare the old table with the new one.
                String lastTableId = pageCache.get(CACHEKEY_ACCOUNTTABLEID);
                String customFilterTableIdStr = String.valueOf(customFilterTableId);
                String curTable = customFilterTableIdStr;
                // The combo is reloaded only when an org was recorded before and differs from the
                // current one. For example, with last org 100 and current org 200, the tables of
                // org 200 and its superiors are loaded. If table 5 is not among them, the first
                // table in that list replaces it.
                if (lastOrgId != null && !lastOrgId.equals(String.valueOf(customFilterOrgId))) {
                    pageCache.put(CACHEKEY_LASTORGID, String.valueOf(customFilterOrgId));
                    List<ComboItem> comboItems = getAccountTableComboItems(customFilterOrgId);
                    if (comboItems.isEmpty()) {
                        return;
                    }
                    // 是否包含这个科目表
                    boolean isContainTable = false;
                    String value;
                    for (ComboItem comboItem : comboItems) {
                        value = comboItem.getValue();
                        if (value.equals(customFilterTableIdStr)) {
                            isContainTable = true;
                            break;
                        }
                    }
                    // The table's Value list in the event is cleared and refilled, so the search
                    // itself runs with the replacement table and not the one that is invalid for
                    // the new org.
                    if (!isContainTable) {
                        List<Object> values = filed.get("Value");
                        values.clear();
                        curTable = comboItems.get(0).getValue();
                        values.add(curTable);
                    }

                }
                // The chosen table is cached on every search that reaches this point. The tree is
                // rebuilt only when no table was cached before or the cached table differs, which
                // avoids a tree refresh when the table did not change.
                pageCache.put(CACHEKEY_ACCOUNTTABLEID, curTable);
                if (null == lastTableId || !lastTableId.equals(curTable)) {
                    setTreeListFilter(curTable);
                }

            }

        }
    }

    /**
     * Limits the account table F7 lookup in the filter bar to the tables enabled for the chosen
     * org or its superior orgs. The org comes from the custom filter if one is set, and from
     * getContainer otherwise. The table ids in the combo items are parsed back to longs for the
     * "id in" filter.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "accounttable.id":
                Long customFilterOrgId = getCustomFilterId(USEORG_ID);
                // getContainer's org may be a String or a Long depending on its source, so it is
                // passed through String.valueOf before Long.parseLong.
                List<ComboItem> tables = getAccountTableComboItems(customFilterOrgId == null
                        ? Long.parseLong(String.valueOf(getContainer().get("useorg"))) : customFilterOrgId);

                List<Long> tableIds = new ArrayList<>(tables.size());
                for (ComboItem table : tables) {
                    tableIds.add(Long.valueOf(table.getValue()));
                }
                args.getQfilters().add(new QFilter("id", "in", tableIds));

                break;
            default:
                break;
        }
    }

    /**
     * Sets up the filter bar defaults. When there is no org column, it finds a default org from
     * the cache or BDUtil and caches it. The columns are then handled in list order. The table
     * column gets its combo items, its default value, the first table cache entries and the tree
     * filter. The org column takes the org passed by the version list. The number fast filter gets
     * the account numbers passed by the version list.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Starts at 0 and keeps that value when the org column exists but has no default values.
        // Because the columns are processed in order, a value set in the useorg case only reaches
        // the table case when the org column comes before the table column.
        Long deforgId = 0L;
        Long customFilterOrgId = getCustomFilterId(USEORG_ID);
        // 判断过滤条中是否有组织列
        List<FilterColumn> columnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // The org column check decides whether the cached or computed default org is used at all.
        // With an org column, the org comes from that column's defaults instead.
        boolean hasOrgColumn = false;
        for (FilterColumn filterColumn : columnList) {
            if (USEORG_ID.equals(filterColumn.getFieldName())) {
                hasOrgColumn = true;
            }
        }
        // Without an org column, the default org is taken from the cache. On the first init it is
        // computed from the orgs that may use bd_accountview and then cached as deforg, so later
        // inits and getContainer reuse it.
        if (!hasOrgColumn) {
            String deforg = this.getPageCache().get(DEFORG);
            if (deforg == null) {
                // 在未使用并且无默认值得情况下,获取默认使用组织
                deforg = BDUtil.getDefaultUseOrg(BDUtil.getAllUseOrg("bd_accountview"));
                if (deforg != null) {
                    this.getPageCache().put(DEFORG, deforg);
                    deforgId = Long.valueOf(deforg);
                }
            } else {
                deforgId = Long.valueOf(deforg);
            }
        }
        // 科目表
        String defaultAccTableId = null;
        // Each column is matched by field name. Only the table and org columns are changed here;
        // all other columns keep their metadata defaults.
        for (FilterColumn filterColumn : columnList) {
            switch (filterColumn.getFieldName()) {
                case ACCOUNTTABLE_ID:
                    // The table combo is skipped in lookup mode and after any search, so a re-init
                    // does not overwrite a table the user picked through a search.
                    if (!((ListShowParameter) this.getView().getFormShowParameter()).isLookUp()
                            && !isClickSearch) {
                        // 过滤条件中有组织使用组织
                        Long selectedOrg = customFilterOrgId == null ? deforgId : customFilterOrgId;
                        //科目版本传递组织
                        Object versionorg = this.getView().getFormShowParameter().getCustomParam("versionlistorg");
                        // A version list opened from this page passes its org and table as custom
                        // params, and these override the filter values. The org is also cached as
                        // "createOrg", which beforeItemClick, the cache-clearing item and
                        // getContainer read.
                        if (versionorg != null) {
                            selectedOrg = Long.parseLong(String.valueOf(versionorg));
                            this.getPageCache().put("createOrg", String.valueOf(versionorg));
                        }
                        //科目版本传递科目表
                        Object versiontable = this.getView().getFormShowParameter().getCustomParam("versionlisttable");
                        if (versiontable != null) {
                            defaultAccTableId = String.valueOf(versiontable);
                        }

                        // The combo items come from the per-org page cache; see
                        // getAccountTableComboItems. If the org has no enabled table, the combo is
                        // left as it is and nothing is cached.
                        List<ComboItem> comboItems = getAccountTableComboItems(selectedOrg);

                        if (comboItems.isEmpty()) {
                            break;
                        }
                        CommonFilterColumn tableColumn = (CommonFilterColumn) filterColumn;
                        tableColumn.setComboItems(comboItems);
                        // The first combo item becomes the default unless the version list passed
                        // a table. For combo [7, 9], the default is 7 with no param and 9 with
                        // versionlisttable 9.
                        String v = comboItems.get(0).getValue();
                        if (v != null) {
                            if (defaultAccTableId == null) {
                                defaultAccTableId = v;
                            }
                            // 设置此用户下第一个科目表
                            tableColumn.setDefaultValue(defaultAccTableId);
                            // 初始化左侧科目树
                            String lastTableid = getPageCache().get(CACHEKEY_ACCOUNTTABLEID);
                            // Only the first init writes the table and org cache entries; later
                            // inits keep the table chosen since. The org stored here is what
                            // filterContainerSearchClick later compares to detect an org change.
                            if (lastTableid == null) {
                                getPageCache().put(CACHEKEY_ACCOUNTTABLEID, defaultAccTableId);
                                // 对应的组织
                                getPageCache().put(CACHEKEY_LASTORGID, String.valueOf(selectedOrg));
                                FilterContainer fgv = this.getControl("filtercontainerap");
                                FilterKeyValueCollections fast = fgv.getCachedFilterValues().getFastFilterValues();
                                // The tree filter is set only when the fast filter holds no
                                // values, which matches the checks in filterContainerSearchClick
                                // and initializeTree.
                                if (fast == null
                                        || (fast != null && fast.getFilterValueCollection().isEmpty())) {
                                    // 设置树列表
                                    setTreeListFilter(defaultAccTableId);
                                }
                            }
                        }
                    }
                    break;
                case USEORG_ID:
                    // The org column's first default value becomes deforgId, which the table case
                    // uses when it comes after this column and no custom filter org is set.
                    List<Object> defOrgIds = filterColumn.getDefaultValues();
                    if (!defOrgIds.isEmpty()) {
                        deforgId = Long.valueOf(String.valueOf(defOrgIds.get(0)));
                    }
                    // When the version list passes an org, it becomes the org column default. The
                    // cached "customfilter" JSON is also updated so its saved org value matches
                    // that default.
                    Object versionorg = this.getView().getFormShowParameter().getCustomParam("versionlistorg");
                    if (versionorg != null) {
                        CommonFilterColumn orgColumn = (CommonFilterColumn) filterColumn;
                        orgColumn.setDefaultValue(String.valueOf(versionorg));
                        // 同步更新缓存的自定义过滤条件中的组织值
                        String customfilterSer = getPageCache().get("customfilter");
                        // The cached "customfilter" is a JSON list of maps with FieldName and
                        // Value lists. Only entries whose FieldName contains useorg.id get the
                        // column's new default values, and the list is written back to the page
                        // cache.
                        if (!StringUtils.isEmpty(customfilterSer)) {
                            List<Map<String, List<Object>>> customfilters = SerializationUtils.fromJsonString(customfilterSer, List.class);
                            for (Map<String, List<Object>> filter : customfilters) {
                                List<Object> nameFieds = filter.get("FieldName");
                                if (nameFieds != null) {
                                    for (Object name : nameFieds) {
                                        if (USEORG_ID.equals(String.valueOf(name))) {
                                            filter.put("Value", filterColumn.getDefaultValues());
                                            break;
                                        }
                                    }
                                }
                            }
                            this.getPageCache().put("customfilter", SerializationUtils.toJsonString(customfilters));
                        }

                    }
                    break;
                default:
                    break;
            }
        }

        //快速过滤条设置编码
        List<FilterColumn> fastFilterColumns = args.getFilterContainerInitEvent().getFastFilterColumns();
        // The version list passes account numbers as a comma-joined string. For "1001,1002", the
        // number fast filter gets two default values, "1001" and "1002". Nothing is set when the
        // param is absent or empty, or when there is no number fast filter column.
        Optional<FilterColumn> numberFastFilter = fastFilterColumns.stream().filter(x -> "number".equals(x.getFieldName())).findFirst();
        String numberFilterValues = (String) this.getView().getFormShowParameter().getCustomParams().getOrDefault("versionlistfilters", "");
        if (numberFastFilter.isPresent() && StringUtils.isNotEmpty(numberFilterValues)) {
            numberFastFilter.get().setDefaultValues((Object[]) numberFilterValues.split(","));
        }
    }

    /**
     * Returns combo items whose value is the table id as a string and whose caption is the table
     * name. They cover the enabled account tables whose org is the given org or one of its
     * superior orgs. The list is serialized into the page cache under the per-org key on first
     * use. An empty result is cached too, so later calls for the same org on this page read the
     * cache instead of querying again.
     */
    private List<ComboItem> getAccountTableComboItems(long orgId) {
        IPageCache cache = this.getPageCache();
        String value = cache.get(getTableComboItemKey(orgId));
        List<ComboItem> coms = new ArrayList<>();
        // A cache miss queries the tables; a hit only deserializes the stored Base64 list.
        if (value == null) {
            // 本组织及上级组织
            List<Long> orgIds = BDUtil.getAllSuperiorOrgIds(orgId, true);
            if (!orgIds.isEmpty()) {
                QFilter orgFilter = new QFilter("org", "in", orgIds);
                QFilter enableFilter = new QFilter("enable", "=", true);
                try (DataSet tableSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttable",
                        "id,name", new QFilter[]{orgFilter, enableFilter}, null);) {
                    while (tableSet.hasNext()) {
                        Row row = tableSet.next();
                        ComboItem com = new ComboItem(new LocaleString(row.getString("name")),
                                String.valueOf(row.getLong("id")));
                        coms.add(com);
                    }
                }
            }
            // The list is cached even when the org list or the query is empty, so a repeat call
            // returns an empty list straight from the cache.
            cache.put(getTableComboItemKey(orgId), SerializationUtils.serializeToBase64(coms));
        } else {
            coms = (List<ComboItem>) SerializationUtils.deSerializeFromBase64(value);
        }
        return coms;
    }

    /**
     * Replaces the tree filter with a single condition on the given account table and refreshes
     * the tree. A blank id becomes 0 through parseAccountTableIdToLong. Any earlier tree filters
     * are dropped, because a new list is set instead of appended to.
     */
    private void setTreeListFilter(String accTableId) {
        ListView listView = (ListView) this.getView();
        TreeListView treeListView = (TreeListView) listView.getTreeListView();
        TreeListModel listModel = (TreeListModel) treeListView.getTreeModel();
        QFilter filter = new QFilter("accounttableid", "=",
                parseAccountTableIdToLong(accTableId));
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(filter);
        listModel.setTreeFilter(qFilters);
        // The current node is set to this fixed id before the refresh. beforeNewValidate and
        // beforeShowBill compare selected tree nodes against the same id.
        treeListView.getTreeModel().setCurrentNodeId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        treeListView.refreshTreeView();
    }

    /**
     * For the version list page, the split panel's metadata is updated so that it opens collapsed.
     */
    @Override
    public void initialize() {
        super.initialize();
        //版本化页面不展开树列表折叠
        ListShowParameter par = (ListShowParameter) this.getView().getFormShowParameter();
        if ("bd_accountversion".equals(par.getBillFormId())) {
            Map<String, Object> props = new HashMap<>(1);
            props.put("defaultcollapse", true);
            this.getView().updateControlMetadata("splitpanelap", props);
        }
    }

    /**
     * Reads the account table from the list filter parameters the page was opened with, accepting
     * three spellings of the property, and uses the first one found. It appends a table condition
     * to the existing tree filter unless the fast filter holds values. With no such parameter the
     * tree filter is left unchanged.
     */
    public void initializeTree(EventObject e) {
        // 获取科目表。过滤条件执行查询事件时设置tree中的科目表。
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        String accountTableId = "";
        // q.getValue() is turned into text by string concatenation, so a Long id 5 becomes "5"
        // before it is parsed back below.
        for (QFilter q : param.getListFilterParameter().getQFilters()) {
            if ("accounttable".equals(q.getProperty()) || ACCOUNTTABLE_ID.equals(q.getProperty())
                    || "accounttable_id".equals(q.getProperty())) {
                accountTableId = q.getValue() + "";
                break;
            }
        }

        // The tree filter is extended only when a table was found and the fast filter is empty,
        // which matches the rule used in filterContainerInit.
        if (StringUtils.isNotBlank(accountTableId)) {
            FilterContainer fgv = this.getControl("filtercontainerap");
            FilterKeyValueCollections fast = fgv.getCachedFilterValues().getFastFilterValues();
            if (fast == null || (fast != null && fast.getFilterValueCollection().isEmpty())) {
                TreeListModel treeListModel = (TreeListModel) this.getTreeModel();
                List<QFilter> treeFilter = treeListModel.getTreeFilter();
                treeFilter.add(new QFilter("accounttableid", "=", parseAccountTableIdToLong(accountTableId)));
                treeListModel.setTreeFilter(treeFilter);
            }
        }
    }

    /**
     * Adjusts the list query. On the version list, it narrows to the passed account numbers and
     * swaps the use-org join condition for a base data filter of the passed org. That happens only
     * until a search sets "resetfilter" or when no numbers were passed. On other pages it keeps
     * only accounts whose end date is not before AccountVersionUtil.getEndDate(), unless an
     * "acct_filter" param was passed.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //获取打开科目表单时传递的参数
        ListShowParameter par = (ListShowParameter) this.getView().getFormShowParameter();
        //科目版本
        if ("bd_accountversion".equals(par.getBillFormId())) {
            // After a search, "resetfilter" is set, so the version list then shows what the filter
            // bar selects instead of the numbers it was opened with.
            if (par.getCustomParam("versionlistfilters") == null
                    || this.getPageCache().get("resetfilter") != null) {
                return;
            }
            List<QFilter> qfs = e.getQFilters();
            //编码
            String numStr = (String) par.getCustomParam("versionlistfilters");
            String[] pks = numStr.split(",");
            qfs.add(new QFilter("number", "in", pks));
            //移除使用组织关联条件
            int removeIndex = -1;
            // Only the first filter whose property starts with the T_BD_Account_U join is removed.
            // The org-based base data filter is added only when such a filter was found and an org
            // was passed.
            for (int i = 0; i < qfs.size(); i++) {
                if (qfs.get(i).getProperty().startsWith("inner join T_BD_Account_U")) {
                    removeIndex = i;
                    break;
                }
            }
            if (removeIndex != -1) {
                qfs.remove(removeIndex);
                //根据传入的使用组织限制科目范围
                Object versionlistorg = par.getCustomParam("versionlistorg");
                if (versionlistorg != null) {
                    QFilter qids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview",
                            Long.parseLong(String.valueOf(versionlistorg)));
                    qfs.add(qids);
                }
            }
        } else { // 非版本化列表只显示未失效的科目
            // Any non-null "acct_filter" param turns off the end-date filter; its value itself is
            // not read.
            Object acctField = par.getCustomParam("acct_filter");
            if (acctField == null) {
                QFilter qdate = new QFilter("enddate", ">=", AccountVersionUtil.getEndDate());
                e.getQFilters().add(qdate);
            }
        }
    }


    /**
     * Each node refresh appends the cached table condition to the tree filter, so the expanded
     * nodes stay limited to the current table.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);

        Object accounttableId = this.getPageCache().get(CACHEKEY_ACCOUNTTABLEID);
        if (accounttableId != null) {
            // The cache is read a second time for the value; both reads use the same key.
            this.getTreeModel().getTreeFilter().add(new QFilter("accounttableid", "=",
                    parseAccountTableIdToLong(this.getPageCache().get(CACHEKEY_ACCOUNTTABLEID))));
        }
    }

    /**
     * Turns a table id string into a Long. Null, empty or blank gives 0, so "" becomes 0 and "123"
     * becomes 123. Non-numeric text throws NumberFormatException.
     */
    private Long parseAccountTableIdToLong(String id) {
        if (StringUtils.isNotBlank(id)) {
            return Long.valueOf(id);
        }
        return 0L;
    }

    /**
     * Registers item clicks for the "selfdom" and "addassgrps" toolbars, which reach
     * beforeItemClick and itemClick. It also registers plain clicks for the new, edit and delete
     * buttons, which reach beforeClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners("selfdom",
                "addassgrps");
        this.addClickListeners("btnnew", "btnedit", "btndel");
    }

    /**
     * Checks only the "versioned" item before it runs. When the entity has create orgs for "fibd",
     * a cached "createOrg" is required and must be one of them. That cache entry is written only
     * when the page was opened with a versionlistorg param.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "versioned":
                String entity = ((AbstractListView) this.getView()).getEntityTypeId();
                List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity, "fibd");
                // With an empty create-org list the versioned item is not checked here at all.
                if (!createOrgs.isEmpty()) {
                    if (this.getPageCache().get("createOrg") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择使用组织", "BaseDataNewPlugin_3", "bos-form-business", new Object[0]));
                        evt.setCancel(true);
                    } else {
                        long useOrgId = Long.parseLong(this.getPageCache().get("createOrg"));
                        if (!createOrgs.contains(useOrgId) && createOrgs.size() > 0) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("当前组织不允许创建基础数据。", "AccountTreeList_10", "fi-bd-formplugin", new Object[0]));
                            evt.setCancel(true);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection rows = listView.getSelectedRows();
        switch (key) {
            // Versioning first checks the user's versioning permission for the filter's org, then
            // requires exactly one selected row. It reloads that account to make sure it still
            // exists. It then opens the account form in edit mode in a new tab with the isversion
            // flags, and closedCallBack refreshes the list when that form closes.
            case "versioned":
                // 点击版本化按钮，打开数据编辑页面。
                Map<String, Object> listFilterMap = getContainer();
                // 判断用户是否有科目版本化权限
                if (PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), Long.valueOf(Long.parseLong(String.valueOf(listFilterMap.get("useorg")))), "10", "fibd", "bd_accountview", "1==F6LDJNGM9") == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“会计科目”的“科目版本化”权限，请联系管理员。", "AccountTreeList_0", "fi-bd-formplugin", new Object[0]));
                    return;
                }

                // The permission check comes before the selection checks, so a user without
                // permission gets the permission error even with nothing selected.
                if (rows.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "AccountTreeList_1", "fi-bd-formplugin", new Object[0]));
                    return;
                }
                if (rows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂不支持同时对多个科目版本化", "AccountTreeList_2", "fi-bd-formplugin", new Object[0]));
                    return;
                }

                if (rows.size() == 1) {
                    // An empty load result means the selected account no longer exists, so the
                    // form is not opened.
                    DynamicObject[] dyos = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("bd_accountview"));
                    if (dyos.length == 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了", "AccountTreeList_7", "fi-bd-formplugin", new Object[0]));
                        return;
                    }

                    BaseShowParameter par = new BaseShowParameter();

                    par.setFormId("bd_accountview");
                    par.setPkId(rows.getPrimaryKeyValues()[0]);
                    par.setStatus(OperationStatus.EDIT);
                    par.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    par.setCustomParam("isversion", true);
                    par.setCustomParam("isPersonalizeData", Boolean.TRUE);

                    // The callback action id matches ISVERSION, which closedCallBack handles by
                    // refreshing the list and bill list.
                    CloseCallBack callBack = new CloseCallBack(this, "isversion");

                    par.setCloseCallBack(callBack);
                    this.getView().showForm(par);
                }
                break;
            // The version query opens the tree list template with bd_accountversion as its bill
            // form for all selected rows. It passes the org, the comma-joined numbers and the
            // table as custom params, which filterContainerInit and setFilter of the new page
            // read.
            case "versionlist":
                // 点击版本查询按钮，跳转界面查询版本数据。
                Map<String, Object> listFilterMap1 = getContainer();
                // 判断用户是否有科目版本化权限
                if (PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), Long.valueOf(Long.parseLong(String.valueOf(listFilterMap1.get("useorg")))), "10", "fibd", "bd_accountview", "1==F6LDJNGM9") == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“会计科目”的“科目版本化”权限，请联系管理员。", "AccountTreeList_0", "fi-bd-formplugin", new Object[0]));
                    return;
                }
                if (rows.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "AccountTreeList_1", "fi-bd-formplugin", new Object[0]));
                    return;
                }

                if (rows.size() >= 1) {
                    ListShowParameter par = new ListShowParameter();
                    par.setBillFormId("bd_accountversion");
                    par.setFormId("bos_templatetreelist");
                    //拼接选择的科目编码
                    List<Object> numbers = new ArrayList<>();
                    for (ListSelectedRow row : rows) {
                        numbers.add(row.getNumber());
                    }
                    // Rows with numbers 1001 and 1002 give "1001,1002", which setFilter later
                    // splits into the number "in" filter.
                    String numStr = StringUtils.join(numbers.toArray(), ",");
                    //增加组织过滤信息
                    par.setCustomParam("versionlistorg", listFilterMap1.get("useorg"));
                    //将科目编码作为过滤条件
                    par.setCustomParam("versionlistfilters", numStr);
                    //设置科目表过滤
                    par.setCustomParam("versionlisttable", listFilterMap1.get("accTableId"));
                    par.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(par);
                }
                break;
            // Opens the bd_addassgrps form as a modal with the selected primary keys as "ids";
            // with no selection nothing happens.
            case "addassgrps":
                listView = (IListView) this.getView();
                rows = listView.getSelectedRows();
                if (!rows.isEmpty()) {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("bd_addassgrps");
                    formShowParameter.setCustomParam("ids", rows.getPrimaryKeyValues());
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(formShowParameter);
                }
                break;
            // Both keys clear the base data filter cache and refresh the use range for the entity
            // of this list's form config, for the org in the "createOrg" cache, and then reload
            // the page. That cache entry must exist, otherwise Long.parseLong throws.
            case "updateleafs":
            case "v_clearcache":
                //清除当前实体组织缓存
                String entity = ((AbstractListView) this.getView()).getEntityTypeId();
                entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
                long useorgId = Long.parseLong(this.getPageCache().get("createOrg"));
                BaseDataService baseDataService = new BaseDataService();
                baseDataService.clearBaseDataFilterCache(entity, useorgId);
                List<Long> orgIDList = new ArrayList<>(1);
                orgIDList.add(Long.valueOf(useorgId));
                BaseDataServiceHelper.refreshBaseDataUseRange(entity, orgIDList);
                //刷新页面
                this.reload();
                this.getView().showSuccessNotification(ResManager.loadKDString("清除缓存完成。", "AccountTreeList_13", "fi-bd-formplugin", new Object[0]));
                break;
            // Removes the assignment lock entries of the current table from the "gl" app cache.
            // For table 5, the keys are "assignlock5" and "assignlock5msg".
            case "cleancache1":
                String lastTableId = this.getPageCache().get(CACHEKEY_ACCOUNTTABLEID);
                String lockKey = "assignlock" + lastTableId;
                AppCache.get("gl").remove(lockKey);
                AppCache.get("gl").remove(lockKey + "msg");
                break;
            default:
                break;
        }

    }


    /**
     * Stores the account type of the clicked selection for beforeShowBill, which uses it when no
     * usable tree node is selected. Every queried account writes to the single key "accounttype",
     * so with several selected accounts the last returned row's type is kept.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        //获得所选科目
        Object[] selectRows = evt.getListSelectedRowCollection().getPrimaryKeyValues();
        //查询所选科目的科目类型
        QFilter filter = new QFilter("id", "in", selectRows);
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview",
                "id,parent.id,accounttype,iscash,isbank,iscashequivalent", new QFilter[]{filter});
        Map<String, String> acctMap = new HashMap<>();
        for (DynamicObject account : accounts) {
            acctMap.put("accounttype", account.getString("accounttype"));
        }
        this.getPageCache().put("accountTypeMap", acctMap.get("accounttype"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        ListShowParameter par = (ListShowParameter) this.getView().getFormShowParameter();
        // When a custom filter org is set, it is read twice; otherwise the org comes from
        // getContainer, whose value is passed through String.valueOf before parsing.
        Long orgId = (getCustomFilterId(USEORG_ID) != null) ? getCustomFilterId(USEORG_ID)
                : Long.parseLong(String.valueOf(getContainer().get("useorg")));
        // The org and the cached table are read for every operation key, before the switch. A
        // missing table reads as 0, so "new" reaches its own check in beforeNewValidate.
        Long accounttableId = parseAccountTableIdToLong(this.getPageCache().get(CACHEKEY_ACCOUNTTABLEID));
        Object[] ids = selectedRows.getPrimaryKeyValues();
        Set<Long> acctSet;
        switch (keyName) {
            case "new":
                beforeNewValidate(args, selectedRows);
                break;
            // Delete prepares the operation log and the parent accounts for the leaf update in
            // afterDoOperation. The version list marks the operation with "versionlist". The
            // parent ids of the selected accounts are merged into any set already cached. The log
            // gets the org, table, ids and the queried rows as old accounts.
            case "delete":
                // 版本列表删除时告知删除校验（AccountviewDeleteValidator 读取操作参数 versionlist）
                if ("bd_accountversion".equals(par.getBillFormId())) {
                    operateInfo.getOption().setVariableValue("versionlist", "1");
                }
                // With no selected rows, neither the log nor the parent set is prepared.
                if (ids.length > 0) {
                    String str = this.getPageCache().get("parentAcctsSet");
                    if (str == null) {
                        acctSet = new HashSet<>();
                    } else {
                        acctSet = SerializationUtils.fromJsonString(str, HashSet.class);
                    }
                    QFilter filter = new QFilter("id", "in", ids);
                    DynamicObjectCollection accounts = QueryServiceHelper.query(
                            "bd_accountview",
                            "id,parent.id",
                            new QFilter[]{filter});
                    // A parent id of 0 means a top-level account, which has no parent to update.
                    // For example, deleting accounts 11 and 12 under parent 10 adds only 10 to the
                    // set.
                    for (DynamicObject account : accounts) {
                        if (0 != account.getLong(PARENTID)) {
                            acctSet.add(account.getLong(PARENTID));
                        }
                    }
                    Set<Long> accountIds = new HashSet<>(ids.length);
                    for (Object id : ids) {
                        accountIds.add(Long.parseLong(id.toString()));
                    }
                    // The log started here is completed in afterDoOperation by updateFailedEntry
                    // and persistLog for the same key.
                    AccountOperationLogUtil.initRawOperationLog(orgId, AccountOperationType.DELETE, accounttableId, accountIds);
                    AccountOperationLogUtil.setOperationLog(operationLog -> operationLog.setOldAccounts(new ArrayList<>(accounts)));
                    // 缓存需要进行isleaf更新的父科目，isleaf更新将在afterDoOperation中进行
                    this.getPageCache().put("parentAcctsSet", SerializationUtils.toJsonString(acctSet));
                }
                break;
            // Version delete starts its own log type and asks for delete confirmation. It passes
            // the filter's org as "createOrg" for the operation, and afterDoOperation persists the
            // log and refreshes the view.
            case "versiondelete":
                Set<Long> accountIds = new HashSet<>(ids.length);
                for (Object id : ids) {
                    accountIds.add(Long.parseLong(id.toString()));
                }
                AccountOperationLogUtil.initRawOperationLog(orgId, AccountOperationType.VERSION_DELETE, accounttableId, accountIds);
                operateInfo.setConfirmTypes(ConfirmTypes.Delete);
                operateInfo.getOption().setVariableValue("createOrg", String.valueOf(getContainer().get("useorg")));
                break;
            // Disable-all and enable-all pass the filter's org as both createOrg and useorg, plus
            // the current table, as operation variables. getContainer is called again for each
            // value, so the filter bar is read each time.
            case "disable_all":
                operateInfo.getOption().setVariableValue("createOrg", String.valueOf(getContainer().get("useorg")));
                operateInfo.getOption().setVariableValue("useorg", String.valueOf(getContainer().get("useorg")));
                operateInfo.getOption().setVariableValue("accounttable", String.valueOf(getContainer().get(CACHEKEY_ACCOUNTTABLEID)));
                break;
            case "enable_all":
                operateInfo.getOption().setVariableValue("createOrg", String.valueOf(getContainer().get("useorg")));
                operateInfo.getOption().setVariableValue("useorg", String.valueOf(getContainer().get("useorg")));
                operateInfo.getOption().setVariableValue("accounttable", String.valueOf(getContainer().get(CACHEKEY_ACCOUNTTABLEID)));
                break;
            case "refresh":
                if ("bd_accountversion".equals(par.getBillFormId())) {
                }
                break;
            // The voucher update passes the filter's org and table as operation variables. Because
            // of String.valueOf, a missing value arrives as the text "null".
            case "updatevoucher":// 更新凭证
                operateInfo.getOption().setVariableValue("useorg", String.valueOf(getContainer().get("useorg")));
                operateInfo.getOption().setVariableValue("accounttable", String.valueOf(getContainer().get(CACHEKEY_ACCOUNTTABLEID)));
                break;
            default:
                break;
        }
    }

    /**
     * 新增前校验：需选择明细科目类型及科目表
     */
    private void beforeNewValidate(BeforeDoOperationEventArgs args, ListSelectedRowCollection selectedRows) {
        // Checks the tree only when the treeview control exists and has a selected node. A
        // non-fixed node that is a parent cancels with a prompt to pick a detail account type. The
        // fixed node cancels only when no list rows are selected. A missing table cache entry
        // cancels separately, so both prompts can appear.
        TreeView treeview = this.getView().getControl("treeview");
        if (treeview != null) {
            List<Map<String, Object>> accTypeId = treeview.getTreeState().getSelectedNodes();
            treeview.getModel();
            if (!accTypeId.isEmpty()) {
                Map<String, Object> accTypeMap = accTypeId.get(0);
                // This fixed node id is the one setTreeListFilter makes current. With it selected,
                // a selected list row must supply the context, and beforeShowBill then takes the
                // account type from the last clicked rows.
                if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(accTypeMap.get("id"))) {
                    Object isParent = accTypeMap.get("isParent");
                    // 选中非明细科目类型节点时不允许新增
                    if (isParent != null && (Boolean) isParent) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请选择明细科目类型", "AccountTreeList_3", "fi-bd-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                } else if (selectedRows.isEmpty()) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择科目类型", "AccountTreeList_4", "fi-bd-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
        // The table check reads the view's IPageCache service, which holds the "accTableId" entry
        // written by the filter events.
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        String accFilter = pageCache.get(CACHEKEY_ACCOUNTTABLEID);
        if (accFilter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择科目表", "AccountTreeList_5", "fi-bd-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 批量删除成功的科目及父科目更新isleaf
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // After delete, failed entries are written into the log and the log is persisted. Parents
        // that no longer have children are then marked as leaves, both in the deleting org and in
        // its subordinate orgs. Version delete persists its log and refreshes the list. After new
        // or modify the list selection is cleared.
        String key = afterDoOperationEventArgs.getOperateKey();
        // 删除
        if ("delete".equals(key)) {
            // 记录删除错误日志信息
            AccountOperationLogUtil.updateFailedEntry(afterDoOperationEventArgs.getOperationResult());
            AccountOperationLogUtil.persistLog();

            // The set comes from the "parentAcctsSet" cache entry written in beforeDoOperation for
            // the same delete.
            String str = this.getPageCache().get("parentAcctsSet");
            Set<Long> acctSet = SerializationUtils.fromJsonString(str, HashSet.class);
            QFilter parentIdf = new QFilter("parent", "in", acctSet);
            DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview", "id,parent.id", new QFilter[]{parentIdf});

            // Any parent that still has a child account is dropped from the set. For example, with
            // parents {10, 20} where 20 still has child 25, only 10 remains.
            for (DynamicObject acct : accounts) {
                acctSet.remove(acct.getLong(PARENTID));
            }

            // 根据父科目没有子科目而更新isLeaf字段
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter("id", "in", acctSet).toArray(), "id", -1);
            DynamicObject[] parentAccts = BusinessDataServiceHelper.load("bd_accountview", "isleaf,level,orgcontrollevel,createorg,accounttable,number", new QFilter("id", "in", ids).toArray());
            for (DynamicObject pacct : parentAccts) {
                pacct.set("isleaf", Boolean.TRUE);
                pacct.set("orgcontrollevel", pacct.getString("level"));
            }
            // Each remaining parent is saved with isleaf true and orgcontrollevel set to its own
            // level.
            SaveServiceHelper.save(parentAccts);

            // 下级组织的同编码父科目也需要更新isleaf
            if (parentAccts.length > 0) {
                // Parent numbers are collected to find accounts with the same number and table in
                // the subordinate orgs. The org and the table are taken from the first parent
                // only.
                Set<String> pNumbers = new HashSet<>(10);
                Long createorgid = parentAccts[0].getLong("createorg_id");
                Long accountTableId = parentAccts[0].getLong("accounttable_id");
                List allChildrenOrgIds = BDUtil.getAllSubordinateOrgs(createorgid, false);
                for (DynamicObject parentAcct : parentAccts) {
                    pNumbers.add(parentAcct.getString("number"));
                }
                List<QFilter> qFilters = new ArrayList<>(10);
                qFilters.add(new QFilter("createorg_id", "in", allChildrenOrgIds));
                qFilters.add(new QFilter("accounttable_id", "=", accountTableId));
                qFilters.add(new QFilter("number", "in", pNumbers));
                // The subordinate accounts with the same numbers are loaded without their parent
                // links. Those that still have children are then dropped, exactly as for the
                // deleting org.
                List<Object> childParentAcctIdLists = QueryServiceHelper.queryPrimaryKeys("bd_accountview", qFilters.toArray(new QFilter[qFilters.size()]), null, -1);
                Set<Object> childParentAcctIds = new HashSet<>(childParentAcctIdLists);
                DynamicObjectCollection childParentAccounts = QueryServiceHelper.query("bd_accountview", "id,parent.id", new QFilter[]{new QFilter("parent", "in", childParentAcctIds)});
                for (DynamicObject acct : childParentAccounts) {
                    childParentAcctIds.remove(acct.getLong(PARENTID));
                }
                DynamicObject[] childParentAccts = BusinessDataServiceHelper.load("bd_accountview", "isleaf,level,orgcontrollevel", new QFilter("id", "in", childParentAcctIds).toArray());
                for (DynamicObject pacct : childParentAccts) {
                    pacct.set("isleaf", Boolean.TRUE);
                    pacct.set("orgcontrollevel", pacct.getString("level"));
                }
                SaveServiceHelper.save(childParentAccts);
            }

            // The parent set is removed so the next delete starts from an empty set in
            // beforeDoOperation.
            this.getPageCache().remove("parentAcctsSet");
        } else if ("versiondelete".equals(key)) {
            AccountOperationLogUtil.updateFailedEntry(afterDoOperationEventArgs.getOperationResult());
            AccountOperationLogUtil.persistLog();

            // 刷新视图
            this.getView().invokeOperation("refresh");
        }

        // Runs for every operation result, including delete and version delete, because it is
        // outside the if/else above.
        if ("new".equals(key) || "modify".equals(key)) {
            // 清除选择记录
            IListView view = (IListView) this.getView();
            view.clearSelection();
        }

    }

    /**
     * When the versioning form opened by itemClick closes, the list view and the billlistap
     * control are refreshed and the control's selection is cleared.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBackId = closedCallBackEvent.getActionId();
        switch (callBackId) {
            case AccountTreeList.ISVERSION:
                ((IListView) this.getView()).refresh();
                BillList billList = (BillList) this.getControl("billlistap");
                billList.clearSelection();
                billList.refresh();
                break;
            default:
                break;
        }

    }

    /**
     * The custom provider is set before super runs, so the base handling continues with
     * AccListDataProvider as the list data provider.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new AccListDataProvider());
        super.beforeCreateListDataProvider(args);
    }

    /**
     * The order matters: getData reads index 0 as the currency field and index 1 as the check item
     * field.
     */
    private final static String[] STRUCTFIELDS = {"currencyhelp", "checkitemhelp"};

    /**
     * A list data provider that adds display-only text columns. The fields are registered in
     * setListFields and filled in getData after each page is loaded.
     */
    private static class AccListDataProvider extends ListDataProvider {

        /**
         * After the base setup, it appends list fields for currencyhelp, checkitemhelp and
         * acitemhelp when the incoming field list does not contain them. The fields are appended
         * to the same list that was passed in.
         */
        @Override
        public void setListFields(List<ListField> dataListFields) {
            super.setListFields(dataListFields);
            Set<String> fields = new HashSet<>(dataListFields.size());
            for (ListField listField : dataListFields) {
                fields.add(listField.getFieldName());
            }
            for (String sfield : STRUCTFIELDS) {
                if (!fields.contains(sfield)) {
                    // 此字段不是数据实体属性，只能找到对应的数据字段
                    ListField listField = new ListField(sfield);
                    listField.setFieldName(sfield);
                    dataListFields.add(listField);
                }
            }
            if (!fields.contains("acitemhelp")) {
                ListField listField = new ListField("acitemhelp");
                listField.setFieldName("acitemhelp");
                dataListFields.add(listField);
            }
        }

        /**
         * Loads the page through the base provider and then fills the helper text fields for the
         * accounts on that page. Each field is filled only when the row entity type has that
         * property. Values are joined with a backslash, and entries follow the entry sequence. An
         * empty page is returned unchanged.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection dyos = super.getData(start, limit);
            MainEntityType dataEntityType;

            Map<Long, DynamicObject> accountsMap = new HashMap<>();
            // The properties are added to the type of the first row. The other rows are read
            // through the same collection entity type below.
            if (!dyos.isEmpty()) {
                // 判断数据行是否有acitemhelp、veritemhelp属性，没有则补充
                DynamicObject dyo = dyos.get(0);
                DynamicObjectType dynamicObjectType = dyo.getDynamicObjectType();
                DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
                boolean needAddacitemhelp = true;
                boolean needAddvertemhelp = true;
                for (IDataEntityProperty property : properties) {
                    if (property.getName().equals("acitemhelp")) {
                        needAddacitemhelp = false;
                    }
                    if (property.getName().equals("veritemhelp")) {
                        needAddvertemhelp = false;
                    }
                }
                // acitemhelp and veritemhelp are added as simple String properties when missing,
                // so the acct.set calls below have a property to write to.
                if (needAddacitemhelp) {
                    properties.add(new DynamicSimpleProperty("acitemhelp", String.class, null));
                }
                if (needAddvertemhelp) {
                    properties.add(new DynamicSimpleProperty("veritemhelp", String.class, null));
                }
                dataEntityType = (MainEntityType) dyos.getDynamicCollectionItemPropertyType();
            } else {
                return dyos;
            }

            // Rows are keyed by id, so every query below can fetch data for the whole page at once
            // with one "id in" filter.
            for (DynamicObject dyo : dyos) {
                accountsMap.put(dyo.getLong("id"), dyo);
            }
            if (accountsMap.isEmpty()) {
                return dyos;
            }
            QFilter idf = new QFilter("id", "in", accountsMap.keySet());
            // 查询币别
            if (dataEntityType.findProperty(STRUCTFIELDS[0]) != null) {
                // One row comes back per currency entry, in entry sequence order. Accounts whose
                // acctcurrency is null get an empty list, and structureField leaves their field
                // unchanged.
                Map<Long, List<String>> currencyMap = new HashMap<>();
                try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                        "id,acctcurrency,currencyentry.currency currencyid,currencyentry.currency.name currname",
                        new QFilter[]{idf}, "currencyentry.seq")) {
                    while (dt.hasNext()) {
                        Row row = dt.next();
                        long id = row.getLong("id");
                        String acctcurrency = row.getString("acctcurrency");
                        List<String> currs = currencyMap.computeIfAbsent(id, f -> new ArrayList<>());
                        // 指定币别取币别名称，所有币别显示“所有币别”
                        if (acctcurrency != null) {
                            // For descurrency, each entry adds its currency name, or a single
                            // space when the name is empty. For allcurrency, one localized "所有币别"
                            // text is added, and only while the list is still empty. For example,
                            // two descurrency entries named A and B give "A\B".
                            if ("descurrency".equals(acctcurrency)) {
                                String currname = row.getString("currname");
                                if (StringUtils.isEmpty(currname)) {
                                    currs.add(" ");
                                } else {
                                    currs.add(currname);
                                }
                            } else if ("allcurrency".equals(acctcurrency) && currs.isEmpty()) {
                                currs.add(ResManager.loadKDString("所有币别", "AccountTreeList_6", "fi-bd-formplugin", new Object[0]));
                            }
                        }
                    }
                }

                for (Map.Entry<Long, DynamicObject> entry : accountsMap.entrySet()) {
                    long id = entry.getKey().longValue();
                    DynamicObject acct = entry.getValue();
                    List<String> currs = currencyMap.get(id);
                    if (currs != null) {
                        structureField(currs, acct, STRUCTFIELDS[0]);
                    }
                }
            }
            // 查询核算项目
            if (dataEntityType.findProperty(STRUCTFIELDS[1]) != null) {
                // All check items of the account are listed by name in entry order. Rows whose
                // name is empty still create the account's list but add nothing to it.
                Map<Long, List<String>> asstactyMap = new HashMap<>();
                try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                        "id,checkitementry.asstactitem.name asstname", new QFilter[]{idf}, "checkitementry.seq");) {
                    while (dt.hasNext()) {
                        Row row = dt.next();
                        long id = row.getLong("id");
                        String asstname = row.getString("asstname");
                        List<String> assgrps = asstactyMap.computeIfAbsent(id, f -> new ArrayList<>());
                        if (asstname != null && !asstname.isEmpty()) {
                            assgrps.add(asstname);
                        }
                    }
                }

                for (Map.Entry<Long, DynamicObject> entry : accountsMap.entrySet()) {
                    long id = entry.getKey().longValue();
                    DynamicObject acct = entry.getValue();
                    List<String> assgrps = asstactyMap.get(id);
                    if (assgrps != null) {
                        structureField(assgrps, acct, STRUCTFIELDS[1]);
                    }
                }
            }

            // 启用账户核算的核算项目
            if (dataEntityType.findProperty("acitemhelp") != null) {
                // Same as the check item column, but only entries with enaccheck true are
                // included, so this field lists just the items with account checking enabled.
                Map<Long, List<String>> asstactyMap = new HashMap<>();
                try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                        "id,checkitementry.asstactitem.name asstname", new QFilter[]{idf,
                                new QFilter("checkitementry.enaccheck", "=", true)}, "checkitementry.seq");) {
                    while (dt.hasNext()) {
                        Row row = dt.next();
                        long id = row.getLong("id");
                        String asstname = row.getString("asstname");
                        List<String> assgrps = asstactyMap.computeIfAbsent(id, f -> new ArrayList<>());
                        if (asstname != null && !asstname.isEmpty()) {
                            assgrps.add(asstname);
                        }
                    }
                }

                for (Map.Entry<Long, DynamicObject> entry : accountsMap.entrySet()) {
                    long id = entry.getKey().longValue();
                    DynamicObject acct = entry.getValue();
                    List<String> assgrps = asstactyMap.get(id);
                    if (assgrps != null) {
                        structureField(assgrps, acct, "acitemhelp");
                    }
                }
            }
            //核算项目默认值
            if (dataEntityType.findProperty("veritemhelp") != null) {
                // 格式：核算项目名称:默认值名称，多个核算项目以反斜杠分隔
                // 核算项目名称
                Map<String, String> itemNumNameMap = new HashMap<>();
                // 每个会计科目核算项目的默认值
                Map<Long, Map<String, String>> acctIdItemNumValMap = new HashMap<>();
                // 辅助资料类核算项目：key-核算项目编码，value-(辅助资料id,名称)
                Map<String, Map<Long, String>> itemNumAssistValNameMap = new HashMap<>();
                // 手工录入类核算项目的默认值
                Map<String, Map<String, String>> itemNumManulValNameMap = new HashMap<>();
                // 基础资料类核算项目：key-基础资料实体，value-(数据id,名称)
                Map<String, Map<Long, String>> itemNumValNameMap = new HashMap<>();
                // 每个会计科目按分录顺序排列的核算项目编码
                Map<Long, List<String>> numSortedListWithSeqMapedByAccId = new HashMap<>();
                // Builds veritemhelp as "item name:default name" pairs joined by backslashes. For
                // each entry it records the item's key, name and default, and groups the default
                // ids by kind so each kind can be resolved with few queries. For example, an item
                // "D" with default 55 named S and a manual item "M" with default X give "D:S\M:X".
                try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                        "id,checkitementry.defaulid defaulid,checkitementry.asstactitem.number itemnum,checkitementry.asstactitem.name asstname,checkitementry.asstactitem.valuetype valuetype,checkitementry.asstactitem.valuesource valuesource,checkitementry.asstactitem.assistanttype assistanttype",
                        new QFilter[]{idf}, "checkitementry.seq");) {
                    while (dt.hasNext()) {
                        Row row = dt.next();
                        // Rows without an item number are skipped, so entries whose check item no
                        // longer exists do not appear in the text.
                        String valuetype = row.getString("valuetype");
                        // 核算项目可能已被删除
                        if (row.getString("itemnum") == null) {
                            continue;
                        }
                        String itemName = row.getString("asstname");
                        String itemNum = null;
                        // The lookup key depends on valuetype. Type "3" uses the item number, type
                        // "2" uses the assistant type, and any other type uses the base data
                        // entity from valuesource. Items that share the same key also share one
                        // name entry, and the last row read sets that name.
                        if (valuetype.equals("3")) {
                            // 手工录入，直接用核算项目编码
                            itemNum = row.getString("itemnum");
                        } else if (valuetype.equals("2")) {
                            // 取辅助资料类别
                            itemNum = row.getString("assistanttype");
                        } else {
                            // 取基础资料实体
                            itemNum = row.getString("valuesource");
                        }
                        itemNumNameMap.put(itemNum, itemName);
                        Map<String, String> itemNumValMap = acctIdItemNumValMap.computeIfAbsent(row.getLong("id"), k -> new HashMap<>());
                        List<String> numSortedListWithSeq = numSortedListWithSeqMapedByAccId.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>());
                        numSortedListWithSeq.add(itemNum);
                        // An empty default is still stored in itemNumValMap, but it does not go
                        // into any name map. The item then shows just its name.
                        String defaulid = row.getString("defaulid");
                        if (!StringUtils.isEmpty(defaulid)) {
                            if (valuetype.equals("3")) {
                                Map<String, String> valIdNameMap = itemNumManulValNameMap.computeIfAbsent(itemNum, k -> new HashMap<>());
                                // 手工录入的值直接作为名称
                                valIdNameMap.put(defaulid, defaulid);
                            } else if (valuetype.equals("2")) {
                                Map<Long, String> valIdNameMap = itemNumAssistValNameMap.computeIfAbsent(itemNum, k -> new HashMap<>());
                                valIdNameMap.put(Long.parseLong(defaulid), null);
                            } else {
                                Map<Long, String> valIdNameMap = itemNumValNameMap.computeIfAbsent(itemNum, k -> new HashMap<>());
                                valIdNameMap.put(Long.parseLong(defaulid), null);
                            }
                        }
                        // The default is recorded per account and key, so a key that appears twice
                        // on one account keeps the later entry's default.
                        itemNumValMap.put(itemNum, defaulid);
                    }
                }

                // Runs one id/name query per base data entity, using the entity from valuesource
                // as the query entity. The null placeholders then get the real names.
                for (Map.Entry<String, Map<Long, String>> itemNumValNameMapEntry : itemNumValNameMap.entrySet()) {
                    Map<Long, String> valIdNameMap = itemNumValNameMapEntry.getValue();
                    if (!valIdNameMap.isEmpty()) {
                        try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), itemNumValNameMapEntry.getKey(), "id,name", new QFilter("id", "in", valIdNameMap.keySet()).toArray(), null);) {
                            Row row = null;
                            while (dt.hasNext()) {
                                row = dt.next();
                                valIdNameMap.put(row.getLong("id"), row.getString("name"));
                            }
                        }
                    }
                }

                // 辅助资料按类别归集名称
                Set<Long> assistValIds = new HashSet<>();
                // The assistant data ids from all categories are merged into one query. The rows
                // are split back out by their group value.
                for (Map.Entry<String, Map<Long, String>> itemNumValNameMapEntry : itemNumAssistValNameMap.entrySet()) {
                    Map<Long, String> valIdNameMap = itemNumValNameMapEntry.getValue();
                    if (!valIdNameMap.isEmpty()) {
                        assistValIds.addAll(valIdNameMap.keySet());
                    }
                }

                if (!assistValIds.isEmpty()) {
                    try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "bos_assistantdata_detail", "group,id,name", new QFilter("id", "in", assistValIds)
                                    .toArray(),
                            null);) {
                        Row row = null;
                        while (dt.hasNext()) {
                            row = dt.next();
                            // A row's group must equal the assistanttype used as the key above.
                            // Rows from an unmatched group are ignored.
                            Map<Long, String> valIdNameMap = itemNumAssistValNameMap.get(row.getString("group"));
                            if (valIdNameMap != null) {
                                valIdNameMap.put(row.getLong("id"), row.getString("name"));
                            }
                        }
                    }
                }

                // 拼接每个会计科目的核算项目及默认值
                for (Map.Entry<Long, DynamicObject> entry : accountsMap.entrySet()) {
                    // The text is rebuilt for every account on the page, and veritemhelp is always
                    // set, as an empty string when the account has no items.
                    long id = entry.getKey().longValue();
                    DynamicObject acct = entry.getValue();
                    Map<String, String> itemNumValMap = acctIdItemNumValMap.get(id);
                    List<String> numSortedListWithSeq = numSortedListWithSeqMapedByAccId.get(id);
                    StringBuilder fieldValue = new StringBuilder();
                    if (numSortedListWithSeq != null && !numSortedListWithSeq.isEmpty()) {
                        for (String itemNum : numSortedListWithSeq) {
                            // Items are written in entry sequence order with backslashes between
                            // them. An item with no default adds only its name.
                            if (fieldValue.length() != 0) {
                                fieldValue.append('\\');
                            }
                            //核算项目名称
                            String itemName = itemNumNameMap.get(itemNum);
                            fieldValue.append(itemName);
                            // 当前会计科目该核算项目的默认值
                            String itemVal = itemNumValMap.get(itemNum);
                            // A non-empty default adds a colon and then the first name found. The
                            // manual map is tried first, then the base data map, then the
                            // assistant data map. If none gives a name, the colon stays with
                            // nothing after it.
                            if (!StringUtils.isEmpty(itemVal)) {
                                fieldValue.append(':');
                                // 手工录入的特殊处理
                                Map<String, String> manValIdNameMap = itemNumManulValNameMap.get(itemNum);
                                if (manValIdNameMap != null) {
                                    String manValName = manValIdNameMap.get(itemVal);
                                    if (!StringUtils.isEmpty(manValName)) {
                                        fieldValue.append(manValName);
                                        continue;
                                    }
                                }
                                // Defaults of base data and assistant items are parsed as longs
                                // before lookup, so they must be numeric ids at this point.
                                Map<Long, String> valIdNameMap = itemNumValNameMap.get(itemNum);
                                if (valIdNameMap != null) {
                                    // 默认值对应的数据可能已被删除
                                    String valName = valIdNameMap.get(Long.parseLong(itemVal));
                                    if (!StringUtils.isEmpty(valName)) {
                                        fieldValue.append(valName);
                                        continue;
                                    }
                                }
                                Map<Long, String> assistValIdNameMap = itemNumAssistValNameMap.get(itemNum);
                                if (assistValIdNameMap != null) {
                                    String valName = assistValIdNameMap.get(Long.parseLong(itemVal));
                                    if (!StringUtils.isEmpty(valName)) {
                                        fieldValue.append(valName);
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                    acct.set("veritemhelp", fieldValue.toString());
                }
            }
            return dyos;
        }

        /**
         * Joins the values with backslashes, so ["A", "B"] becomes "A\B". An empty list leaves the
         * field untouched.
         */
        private void structureField(List<String> assgrps, DynamicObject acct, String fieldName) {
            if (!assgrps.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String str : assgrps) {
                    if (sb.length() != 0) {
                        sb.append('\\');
                    }
                    sb.append(str);
                }
                acct.set(fieldName, sb.toString());
            }
        }
    }

    /**
     * Fills the account form's custom params before it opens. A selected row supplies the parent
     * id and org. A non-copy also brings the org and table from getContainer and an account type.
     * A copy brings only the table. The version list adds "versionlist".
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        Object iscopy = e.getParameter().getCustomParams().get("iscopy");
        // 新增，父节点默认为选中的行,父节点传的id值
        BillShowParameter parameter = e.getParameter();
        Map<String, Object> map = parameter.getCustomParams();
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        Map<String, Object> container = getContainer();
        // The first selected row's primary key becomes the default parent of the new account, and
        // the current org is passed as "org".
        if (!selectedRows.isEmpty()) {
            map.put("parent", selectedRows.getPrimaryKeyValues()[0]);
            // 获得当前组织
            Object useorgId = container.get("useorg");
            map.put("org", useorgId);
        }
        // The account type is taken from the first selected tree node unless that node is the
        // fixed node or none is selected. In that case the type cached by listRowClick is used.
        if (!"true".equals(String.valueOf(iscopy))) {
            // 带入组织及科目表
            map.putAll(container);
            // 取选中的科目类型节点
            TreeView tree = this.getControl("treeview");
            List<Map<String, Object>> accTypeId = tree.getTreeState().getSelectedNodes();
            if (accTypeId != null && !accTypeId.isEmpty()
                    && !"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(accTypeId.get(0).get("id"))) {
                map.put("accounttype", accTypeId.get(0).get("id"));
            } else {
                // 取最近点击行的科目类型
                map.put("accounttype", this.getPageCache().get("accountTypeMap"));
            }
        } else {
            // 复制时带入科目表
            map.put(CACHEKEY_ACCOUNTTABLEID, container.get(CACHEKEY_ACCOUNTTABLEID));
        }
        // The version flag is set on the parameter itself, before the custom param map is set on
        // the parameter below.
        ListShowParameter listpar = (ListShowParameter) this.getView().getFormShowParameter();
        if ("bd_accountversion".equals(listpar.getBillFormId())) {
            parameter.setCustomParam("versionlist", "1");
        }
        // The same map read from the parameter is set back as its custom params, carrying every
        // value added above.
        parameter.setCustomParams(map);

    }

    /**
     * Returns "useorg" and "accTableId" for the current filter state. The org comes from the
     * filter bar if set, then from the cached "createOrg" string, then from the cached deforg as a
     * Long. The table comes from the filter bar, or else from the first value of the list control
     * filter. Values can be null or of different types, so callers pass them through
     * String.valueOf.
     */
    private Map<String, Object> getContainer() {
        Map<String, Object> map = new HashMap<>();
        FilterContainer fgv = this.getControl("filtercontainerap");
        Map<String, Object> selectedValues = fgv.getSelectedValues();
        // 组织默认取过滤条的值
        Object useorgId = selectedValues.get("useorg.id");
        // The org fallback order matters: a version list page that cached "createOrg" uses that
        // org before the default org.
        if (useorgId == null) {
            // 获取组织
            useorgId = this.getPageCache().get("createOrg");
            if (useorgId == null) {
                String deforg = this.getPageCache().get(DEFORG);
                if (deforg != null) {
                    useorgId = Long.valueOf(deforg);
                }
            }
        }
        map.put("useorg", useorgId);
        // 获得当前科目表
        Object tableId = selectedValues.get(ACCOUNTTABLE_ID);
        // The list control filter is read only when the filter bar has no table selected.
        if (tableId == null) {
            List<Object> fs = ((IListView) this.getView()).getControlFilters().getFilter(ACCOUNTTABLE_ID);
            if (fs != null && !fs.isEmpty()) {
                tableId = fs.get(0);
            }
        }
        map.put(CACHEKEY_ACCOUNTTABLEID, tableId);
        return map;
    }

    /**
     * The largest number of check item and currency entries on any one exported account.
     * beforeQueryOfExport sets them, and afterExportFile uses them to size the widened column
     * groups. They only grow within this plugin instance.
     */
    private int checkitementrySize = 0;
    private int currencyentrySize = 0;

    /**
     * Loads the accounts about to be exported and records their largest entry counts for
     * afterExportFile. It uses the export filters plus the current selection, and the event's
     * filters themselves are not changed. For accounts with 1, 3 and 2 check item entries,
     * checkitementrySize becomes 3.
     */
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        List<QFilter> qFilters = new ArrayList<>(10);
        Collections.addAll(qFilters, e.getFilters());
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();

        // With a selection, the count is limited to the selected accounts: "=" is used for one key
        // and "in" for several.
        if (selectedRows != null && selectedRows.size() > 0) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            if (primaryKeyValues.length == 1) {
                qFilters.add(new QFilter("id", "=", primaryKeyValues[0]));
            } else {
                qFilters.add(new QFilter("id", "in", primaryKeyValues));
            }
        }

        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountview",
                "fid,checkitementry,checkitementry.fasstactitemid,currencyentry,currencyentry.fcurrencyid",
                qFilters.toArray(new QFilter[qFilters.size()]));
        // Each account's entry sizes are compared with the running maxima and only ever raise
        // them.
        for (DynamicObject account : accounts) {
            // 统计核算项目与币别分录的最大行数
            DynamicObjectCollection checkitementry = account.getDynamicObjectCollection("checkitementry");
            DynamicObjectCollection currencyentry = account.getDynamicObjectCollection("currencyentry");
            if (checkitementry.size() > checkitementrySize) {
                checkitementrySize = checkitementry.size();
            }
            if (currencyentry.size() > currencyentrySize) {
                currencyentrySize = currencyentry.size();
            }

        }
    }

    /**
     * Rewrites the column-import template after export so that each account takes one row. With
     * more than one check item entry, the check item columns are repeated as groups and the later
     * columns move right. With more than one currency entry, the currency headers are repeated.
     * Then each account's extra entry rows are folded into its first row. Each step reopens and
     * rewrites the file. Row 2 holds the field keys, and account data starts after row 3.
     */
    @Override
    public void afterExportFile(ExportFileEvent e) {
        File file = e.getFile();
        if (file == null) {
            return;
        }
        // 按列引入模板：
        // 1.核算项目的多条分录展开为多组列
        // 2.币别的多条分录展开为多组列

        String fileName = e.getFileName();
        // Only files whose name contains the localized "按列引入" text are reshaped; any other export
        // goes to the base handling unchanged.
        String fileNamel = ResManager.loadKDString("按列引入", "AccountTreeImportList_0", "fi-bd-formplugin", new Object[0]);
        if (!fileName.contains(fileNamel)) {
            super.afterExportFile(e);
            return;
        }

        // The column index sets filled while scanning the headers are used again by the row merge
        // pass at the end.
        Set<Integer> asstactitemColsIndexSet = new HashSet<>(10);
        Set<Integer> currencyColsIndexSet = new HashSet<>(10);
        // 核算项目列 Map<列号,Cell>
        Map<Integer, Cell> asstactitemColsMap = new HashMap<>(16);
        // 币别列 Map<列号,Cell>
        Map<Integer, Cell> currencyColsMap = new HashMap<>(16);
        // 核算项目 开始列
        int itemcolsMix = 0;
        // 核算项目 结束列
        int itemcolsMax = 0;
        // 币别 开始列
        int currencycolsMix = 0;
        // 币别 结束列
        int currencycolsMax = 0;

        // The check item group is the set of row-2 columns whose key is one of the six entry
        // fields. The columns after the group move right by size times (entries minus 1), and the
        // header keys are copied into each added group. For example, columns 10 to 15 with 3
        // entries move column 16 and later to 28 and later, and copy the keys to 16 to 21 and 22
        // to 27.
        if (checkitementrySize > 1) {
            // 扩展核算项目列的表头
            try (FileInputStream in = new FileInputStream(file); Workbook wb = new XSSFWorkbook(in);) {
                Cell cell = null;
                Sheet sheet = wb.getSheetAt(0);

                // 只处理字段标识所在的表头行
                org.apache.poi.ss.usermodel.Row rowSecond = sheet.getRow(2);
                Iterator<Cell> cellIteratorSecond = rowSecond.cellIterator();
                while (cellIteratorSecond.hasNext()) {
                    // 获取每一列
                    cell = cellIteratorSecond.next();
                    String colName = cell.getStringCellValue();
                    int colIndex = cell.getColumnIndex();

                    // 记录核算项目相关列
                    if (StringUtils.isNotEmpty(colName)) {
                        // Columns are recognized by the field key text in row 2, so the group's
                        // position comes from the exported layout, not from a fixed index.
                        if (colName.equals("checkitementry_id") || colName.equals("asstactitem.number")
                                || colName.equals("asstactitem.name") || colName.equals("isrequire")
                                || colName.equals("isdetail") || colName.equals("enaccheck")) {
                            asstactitemColsIndexSet.add(colIndex);
                            asstactitemColsMap.put(colIndex, cell);
                        }
                    }
                }

                // 核算项目列的区域
                for (Integer index : asstactitemColsIndexSet) {
                    // The group start and end bound the widening. The end decides which columns
                    // move right, and the start marks where account fields stop during the row
                    // merge.
                    if (itemcolsMix == 0 || itemcolsMix > index) {
                        itemcolsMix = index;
                    }
                    if (itemcolsMax < index) {
                        itemcolsMax = index;
                    }
                }
                // 移动核算项目列后面的记录的数据
                // 一组核算项目的列数
                int size = asstactitemColsIndexSet.size();
                // 获取最后列数
                short lastCellNum = rowSecond.getLastCellNum();
                // 后面的列移动的距离
                int columnsSize = size * (checkitementrySize - 1);
                // 核算项目列之后的列整体后移
                for (int i = lastCellNum - 1; i > itemcolsMax; i--) {
                    // Every column after the item group moves right by columnsSize in every sheet
                    // row, header and data alike, and the old cell is removed. The last column
                    // moves first, so no cell lands on a column not yet moved. Example: 6 item
                    // columns and at most 3 entries per account give 6 * (3 - 1) = 12 columns of
                    // room.
                    for (org.apache.poi.ss.usermodel.Row row : sheet) {
                        // Cells are copied as strings with their style, and the original cell is
                        // removed so the vacated area is free for the new groups.
                        Cell oldcell = row.getCell(i);
                        if (oldcell != null) {
                            Cell rowCell = row.createCell(i + columnsSize);
                            rowCell.setCellValue(oldcell.getStringCellValue());
                            rowCell.setCellStyle(oldcell.getCellStyle());
                            // 删除原数据
                            row.removeCell(oldcell);
                        }
                    }
                }

                // 给后面columnsSize列插入相应的表头
                for (int i = 1; i < checkitementrySize; i++) {
                    // Group i of the header gets the keys at index plus size times i, which
                    // matches the positions the row merge writes data to.
                    for (Integer index : asstactitemColsIndexSet) {
                        Cell oldcell = asstactitemColsMap.get(index);
                        if (oldcell != null) {
                            Cell rowCell = rowSecond.createCell(index + size * i);
                            rowCell.setCellValue(oldcell.getStringCellValue());
                            rowCell.setCellStyle(oldcell.getCellStyle());
                        }
                    }
                }
                // The file is saved here so that the currency step, which reopens it, sees the
                // shifted columns.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    wb.write(out);
                }
            } catch (Throwable ex) {
                // Any failure in this step is logged and rethrown as a KDBizException carrying its
                // message, which ends the export handling.
                LOGGER.error(ex);
                throw new KDBizException(ex.getMessage());
            }
        }

        // The currency group is found in the saved file, after the check item columns have moved,
        // so its indices are the shifted ones. Its headers are copied into each added group at
        // index plus size times i. For example, currency.number at 30 and currency.name at 31 with
        // 2 entries add copies at 32 and 33.
        if (currencyentrySize > 1) {
            // 扩展币别列的表头
            try (FileInputStream in = new FileInputStream(file); Workbook wb = new XSSFWorkbook(in);) {
                Cell cell = null;
                Sheet sheet = wb.getSheetAt(0);

                // 只处理字段标识所在的表头行
                org.apache.poi.ss.usermodel.Row rowSecond = sheet.getRow(2);
                Iterator<Cell> cellIteratorSecond = rowSecond.cellIterator();
                while (cellIteratorSecond.hasNext()) {
                    // 获取每一列
                    cell = cellIteratorSecond.next();
                    String colName = cell.getStringCellValue();
                    int colIndex = cell.getColumnIndex();

                    // 记录币别相关列
                    if (StringUtils.isNotEmpty(colName)) {
                        // Only the currency number and name columns form the currency group.
                        if ("currency.number".equals(colName)) {
                            currencyColsIndexSet.add(colIndex);
                            currencyColsMap.put(colIndex, cell);
                        } else if ("currency.name".equals(colName)) {
                            currencyColsIndexSet.add(colIndex);
                            currencyColsMap.put(colIndex, cell);
                        }
                    }
                }

                // 币别列的区域
                for (Integer index : currencyColsIndexSet) {
                    // The group start is used in the row merge to find where account fields end
                    // when there is no check item group.
                    if (currencycolsMix == 0 || currencycolsMix > index) {
                        currencycolsMix = index;
                    }
                    if (currencycolsMax < index) {
                        currencycolsMax = index;
                    }
                }

                // 插入扩展的币别表头
                int size = currencyColsIndexSet.size();
                // Unlike the check item step, no columns are moved here; the copies are written
                // directly at the following indices.
                for (int i = 1; i < currencyentrySize; i++) {
                    for (Integer index : currencyColsIndexSet) {
                        Cell oldcell = currencyColsMap.get(index);
                        if (oldcell != null) {
                            Cell rowCell = rowSecond.createCell(index + size * i);
                            rowCell.setCellValue(oldcell.getStringCellValue());
                            rowCell.setCellStyle(oldcell.getCellStyle());
                        }
                    }
                }
                // 保存到File
                try (FileOutputStream out = new FileOutputStream(file)) {
                    wb.write(out);
                }
            } catch (Throwable ex) {
                LOGGER.error(ex);
                throw new KDBizException(ex.getMessage());
            }

        }

        // 将同一科目的多行分录数据合并到该科目的首行
        if (checkitementrySize > 1 || currencyentrySize > 1) {
            // Merges each account's entry rows into its first row. An account's first row is the
            // row written for it, and each following row with empty account fields carries the
            // next entry. Those values go into the next group of the row above, and the merged row
            // is removed by shifting the rows below it up one.
            try (FileInputStream in = new FileInputStream(file); Workbook wb = new XSSFWorkbook(in);) {
                Sheet sheet = wb.getSheetAt(0);
                Cell cell = null;
                asstactitemColsMap = new HashMap<>(16);
                currencyColsMap = new HashMap<>(16);
                // 当前行相对于科目首行的序号
                int asstitemRow = 0;
                // 所在数据行
                int currRowNum = 0;
                // The end of the loop is re-read on each pass because removing rows lowers the
                // sheet's last row number.
                while (currRowNum <= sheet.getLastRowNum()) {
                    org.apache.poi.ss.usermodel.Row row = sheet.getRow(currRowNum);
                    // Missing rows and the three rows above row 3 are skipped unchanged.
                    if (row == null) {
                        currRowNum++;
                        continue;
                    } else if (currRowNum < 3) {
                        currRowNum++;
                        continue;
                    } else if (currRowNum == 3) {
                        // Row 3 is treated as a header: its check item and currency cells are
                        // copied into every added group, the same way the row-2 keys were widened.
                        Iterator<Cell> cellIterator = row.cellIterator();
                        // 取出核算项目和币别字段
                        while (cellIterator.hasNext()) {
                            cell = cellIterator.next();
                            // 列顺序
                            int colIndex = cell.getColumnIndex();
                            if (asstactitemColsIndexSet.contains(colIndex)) {
                                asstactitemColsMap.put(colIndex, cell);
                            }
                            if (currencyColsIndexSet.contains(colIndex)) {
                                currencyColsMap.put(colIndex, cell);
                            }
                        }
                        // 核算项目
                        int size = asstactitemColsIndexSet.size();
                        // Group i of row 3 gets the same cell values at index plus size times i.
                        // The currency groups use the currency group size.
                        for (int i = 1; i < checkitementrySize; i++) {
                            for (Integer index : asstactitemColsIndexSet) {
                                Cell oldcell = asstactitemColsMap.get(index);
                                if (oldcell != null) {
                                    Cell rowCell = row.createCell(index + size * i);
                                    rowCell.setCellValue(oldcell.getStringCellValue());
                                    rowCell.setCellStyle(oldcell.getCellStyle());
                                }
                            }
                        }
                        // 币别
                        int currencyColsSize = currencyColsIndexSet.size();
                        for (int i = 1; i < currencyentrySize; i++) {
                            for (Integer index : currencyColsIndexSet) {
                                Cell oldcell = currencyColsMap.get(index);
                                if (oldcell != null) {
                                    Cell rowCell = row.createCell(index + currencyColsSize * i);
                                    rowCell.setCellValue(oldcell.getStringCellValue());
                                    rowCell.setCellStyle(oldcell.getCellStyle());
                                }
                            }
                        }
                        currRowNum++;
                    } else if (currRowNum > 3) {
                        // 是否与上一行属于同一科目
                        boolean isSameOne = true;
                        // A row continues the previous account only when every cell left of the
                        // first check item column (with no item group widened, the first currency
                        // column) is empty. Any value there marks a new account and resets
                        // asstitemRow to 0.
                        Iterator<Cell> cellIterator = row.cellIterator();
                        // Only cells to the left of the first entry column are checked, so entry
                        // values alone never start a new account.
                        Cell cell2 = null;
                        while (cellIterator.hasNext()) {
                            cell2 = cellIterator.next();
                            // 列顺序
                            int colIndex = cell2.getColumnIndex();
                            // 核算项目列之前的科目字段有值则为新科目
                            if (colIndex < (itemcolsMix > 0 ? itemcolsMix : currencycolsMix)) {
                                String cellValue = cell2.getStringCellValue();
                                if (!cellValue.isEmpty()) {
                                    isSameOne = false;
                                }
                            }
                        }
                        // 与上一行不为同一科目,序号归0 循环下一行
                        if (!isSameOne) {
                            // A new account resets the entry counter, so its next continuation row
                            // writes into group 1 of this row.
                            asstitemRow = 0;
                            currRowNum++;
                            continue;
                        }
                        // The maps are rebuilt for each continuation row so that only this row's
                        // entry cells are copied.
                        asstactitemColsMap = new HashMap<>(16);
                        currencyColsMap = new HashMap<>(16);
                        cellIterator = row.cellIterator();
                        asstitemRow++;
                        // 取出核算项目和币别字段
                        while (cellIterator.hasNext()) {
                            cell = cellIterator.next();
                            // 列顺序
                            int colIndex = cell.getColumnIndex();
                            if (asstactitemColsIndexSet.contains(colIndex)) {
                                asstactitemColsMap.put(colIndex, cell);
                            }
                            if (currencyColsIndexSet.contains(colIndex)) {
                                currencyColsMap.put(colIndex, cell);
                            }
                        }
                        // 取出当前行号
                        int rowNum = row.getRowNum();
                        // 上一个数据行
                        org.apache.poi.ss.usermodel.Row rowCurrent = sheet.getRow(rowNum - 1);
                        // Cells are copied into group asstitemRow of the row above. For an account
                        // on rows 4 to 6, row 5 goes into group 1 of row 4 and is removed. Old row
                        // 6 then sits at row 5, and it goes into group 2 of row 4.
                        if (asstactitemColsMap.size() > 0) {
                            int size = asstactitemColsIndexSet.size();
                            for (Integer index : asstactitemColsIndexSet) {
                                Cell oldcell = asstactitemColsMap.get(index);
                                if (oldcell != null) {
                                    Cell rowCell = rowCurrent.createCell(index + size * asstitemRow);
                                    rowCell.setCellValue(oldcell.getStringCellValue());
                                    rowCell.setCellStyle(oldcell.getCellStyle());
                                }
                            }
                        }
                        if (currencyColsMap.size() > 0) {
                            int currencyColsSize = currencyColsIndexSet.size();
                            for (Integer index : currencyColsIndexSet) {
                                Cell oldcell = currencyColsMap.get(index);
                                if (oldcell != null) {
                                    Cell rowCell = rowCurrent.createCell(index + currencyColsSize * asstitemRow);
                                    rowCell.setCellValue(oldcell.getStringCellValue());
                                    rowCell.setCellStyle(oldcell.getCellStyle());
                                }
                            }
                        }

                        // 删除当前行
                        if (rowNum < sheet.getLastRowNum()) {
                            // Shifting the rows below up one overwrites the merged row. currRowNum
                            // stays the same because the next row now sits at that index.
                            sheet.shiftRows(rowNum + 1, sheet.getLastRowNum(), -1);
                        } else {
                            // The last row is removed instead of shifted. The counter then moves
                            // past it, which ends the loop.
                            sheet.removeRow(row);
                            currRowNum++;
                        }

                    }
                }
                // 保存到File
                try (FileOutputStream out = new FileOutputStream(file)) {
                    wb.write(out);
                }
            } catch (Throwable ex) {
                LOGGER.error(ex);
                throw new KDBizException(ex.getMessage());
            }
        }
    }
}
