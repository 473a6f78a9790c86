/*
 * List plugin for account-table reference records. It adds a computed enable status to each row,
 * runs reference operations after a confirmation step and a progress dialog, and rewrites assist
 * values in exports. The current organization is kept as a string in the page cache, written by
 * the filter hooks and read by both data loading and the operation checks. A successful operation
 * stores its key in the page cache and asks for confirmation. The yes answer validates the first
 * selected row and opens a modal progress form. When that form closes with a result, the list
 * refreshes and the returned report opens.
 */
package kd.fi.bd.formplugin.accounttableref;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bd.util.QFBuilder;

/**
 * 对照关系列表界面插件
 */
public class AccountTableRefList extends AbstractListPlugin {

    /**
     * BALTRANS, REFDELETE and REFREENABLE, together with REFDISABLE and REFENABLE below, are the
     * operation keys that lead to the confirmation and progress dialog in afterDoOperation.
     */
    private static final String BALTRANS = "baltrans";
    private static final String REFDELETE = "refdelete";
    private static final String REFREENABLE = "refreenable";
    /**
     * Serves as the page-cache key for the pending operation and as the custom parameter name for
     * the progress form.
     */
    private static final String OP_KEY ="op_key";
    /**
     * Custom parameter name for the reference's masterid, not its row primary key.
     */
    private static final String ACCOUNT_TABLE_REF_ID = "accountTableRefId";

    /**
     * Used as the page-cache key for the current organization, as the custom parameter name, and
     * as the org field in record and account-book filters.
     */
    private static final String ORG = "org";
    /**
     * Form id of the progress dialog, also used as its close-callback action id.
     */
    private static final String BD_REFOP_PROGRESS = "bd_refop_progress";

    private static final String REFDISABLE = "refdisable";
    private static final String REFENABLE = "refenable";
    /**
     * Custom parameter carrying the enable date, serialized to Base64.
     */
    private static final String DATE = "date";
    /**
     * Field read from bd_accttabref_record and also the name of the display-only property added to
     * list rows.
     */
    private static final String ENABLESTATUS = "enablestatus";
    private static final String CALL_BACK_REFOP = "call_back_refop";

    public static final String OP_DELETE = "delete";

    /**
     * Replaces the list data provider with a subclass that makes sure masterid is queried and
     * fills in a localized enable-status text per row.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {

        super.beforeCreateListDataProvider(e);

        e.setListDataProvider(new ListDataProvider() {
            @Override
            public void setListFields(List<ListField> listFields) {

                super.setListFields(listFields);

                // getData reads masterid from every row, so it is added to the queried fields when
                // the visible columns lack it; checking field names first prevents a duplicate.
                List<String> keys = listFields.stream().map(ListField::getFieldName).collect(Collectors.toList());
                if (!keys.contains("masterid")) {
                    ListField listField = new ListField("masterid");
                    listField.setFieldName("masterid");

                    listFields.add(listField);
                }
            }

            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                DynamicObjectCollection datas = super.getData(start, limit);
                // The property is added to the result's type so data.set can store the status text
                // on rows that have no such column.
                datas.getDynamicObjectType().getProperties().add(new DynamicSimpleProperty(ENABLESTATUS, String.class, null));
                // Loads every record of the cached org in one call; with no org cached, getOrgId
                // gives 0 and the filter is org = 0.
                Map<Object, DynamicObject> recordDynObjs =
                    BusinessDataServiceHelper.loadFromCache("bd_accttabref_record", String.join(",", ENABLESTATUS, "accountref.masterid", "enabledate"), new QFilter(ORG, "=", AccountTableRefList.this.getOrgId()).toArray());
                // Grouping by masterid lets each row find its candidate records with a single map
                // lookup.
                Map<Long, List<DynamicObject>> masterIdRecords = recordDynObjs.values().stream().collect(Collectors.groupingBy(x -> x.getLong("accountref.masterid")));
                for (DynamicObject data : datas) {
                    // The default text covers rows with no records and rows where no record's date
                    // matches.
                    data.set(ENABLESTATUS, ResManager.loadKDString("未启用", "AccountTableRefList_0", "fi-bd-formplugin", new Object[0]));
                    long masterId = data.getLong("masterid");
                    List<DynamicObject> records = masterIdRecords.get(masterId);
                    if (CollectionUtils.isEmpty(records)) {
                        continue;
                    }

                    for (DynamicObject record : records) {
                        Date recordDate = record.getDate("enabledate");
                        Date dataDate = data.getDate("enabledate");
                        // Only a record with exactly the same enable date decides the status; the
                        // first match wins because of the break below.
                        if (recordDate.compareTo(dataDate) == 0) {
                            String status = record.getString(ENABLESTATUS);
                            // "C" is the one code shown as enabled; any other stored code shows as
                            // not enabled.
                            if ("C".equals(status)) {
                                data.set(ENABLESTATUS, ResManager.loadKDString("已启用", "AccountTableRefList_1", "fi-bd-formplugin", new Object[0]));
                            } else {
                                data.set(ENABLESTATUS, ResManager.loadKDString("未启用", "AccountTableRefList_0", "fi-bd-formplugin", new Object[0]));
                            }
                            break;
                        }
                    }
                }

                return datas;
            }
        });

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Runs after the delete operation executes. It removes the bd_refop_report rows whose
        // accttabref is one of the deleted primary keys.
        if (OP_DELETE.equals(operateKey) && e.getOperationResult() != null
                && !e.getOperationResult().getSuccessPkIds().isEmpty()) {
            Object[] primaryKeyValues = e.getOperationResult().getSuccessPkIds().toArray();
            DeleteServiceHelper.delete("bd_refop_report", new QFBuilder("accttabref", "in", primaryKeyValues).toArray());
        }

        // These operations only trigger the dialog. The key is saved in the page cache because
        // confirmCallBack receives just the callback id and the result.
        if ((REFENABLE.equals(operateKey) || REFDISABLE.equals(operateKey) || REFREENABLE.equals(operateKey)
                || REFDELETE.equals(operateKey) || BALTRANS.equals(operateKey)) && e.getOperationResult().isSuccess()) {
            this.setOp(operateKey);

            this.getView().showConfirm(ResManager.loadKDString("请确认是否执行该操作？", "AccountTableRefList_2", "fi-bd-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALL_BACK_REFOP));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        super.confirmCallBack(e);
        if (CALL_BACK_REFOP.equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {

            // Only the first selected row is processed, even when several are selected.
            DynamicObject accountTableRefDO = this.getAccountTableRefDO();
            if (null == accountTableRefDO) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择执行数据。", "AccountTableRefList_3", "fi-bd-formplugin", new Object[0]));
                return;
            }

            long orgId = this.getOrgId();
            long createOrgId = accountTableRefDO.getLong("createorg_id");
            String operateKey = this.getOp();
            // All operations except balance transfer must run in the creating org. Example: cached
            // org 100, createorg 200 and op refenable gives a tip naming org 200 and stops. With
            // baltrans and the same ids, the check passes.
            if (orgId != createOrgId && !BALTRANS.equals(operateKey)) {
                this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("请在创建组织\"%s\"进行操作。", "AccountTableRefList_4",
                        "fi-bd-formplugin", new Object[0]), accountTableRefDO.getString("createorg.name")
                    ));
                return;
            }

            Date date = accountTableRefDO.getDate("enabledate");
            // Status is looked up for the cached org, the row's masterid and its enable date; it
            // is "" when no record exists.
            String status = getEnableStatus(orgId, accountTableRefDO.getLong("masterid"), date);
            // Balance transfer also requires status "C" and an org that owns a business-unit
            // account book.
            if (BALTRANS.equals(operateKey)) {
                if (!Objects.equals("C", status)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先启用该对照关系再进行余额结转。",
                        "AccountTableRefList_5", "fi-bd-formplugin", new Object[0]));
                    return;
                }

                if (!isBizUnit(orgId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择实体组织进行余额结转。",
                        "AccountTableRefList_6", "fi-bd-formplugin", new Object[0]));
                    return;
                }
            }

            // The modal progress form receives the org, masterid, serialized date and operation
            // key. Its close callback returns to closedCallBack under the BD_REFOP_PROGRESS action
            // id.
            FormShowParameter form = new FormShowParameter();
            form.setFormId(BD_REFOP_PROGRESS);
            form.getOpenStyle().setShowType(ShowType.Modal);
            form.setCustomParam(ORG, orgId);
            form.setCustomParam(ACCOUNT_TABLE_REF_ID, accountTableRefDO.getLong("masterid"));
            form.setCustomParam(DATE, SerializationUtils.serializeToBase64(date));
            form.setCustomParam(OP_KEY, operateKey);
            form.setCloseCallBack(new CloseCallBack(this, BD_REFOP_PROGRESS));
            this.getView().showForm(form);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        super.closedCallBack(e);

        String actionId = e.getActionId();
        Object returnData = e.getReturnData();

        // The return data is used as the primary key of a bd_refop_report bill; closing without
        // return data does nothing.
        if (BD_REFOP_PROGRESS.equals(actionId) && !Objects.isNull(returnData)) {
            IListView view = (IListView) this.getView();
            // 刷新列表，pageCache中的组织保留
            view.refresh();

            BillShowParameter bill = new BillShowParameter();
            bill.setFormId("bd_refop_report");
            bill.setPkId(returnData);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(bill);
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerAfterSearchClick(e);
        // 使用组织单独处理，存缓存
        Object filterValue = e.getFilterValue("useorg.id");
        // Only a Long value is cached; any other value type leaves the previously cached org in
        // place.
        if (filterValue instanceof Long) {
            getPageCache().put(ORG, filterValue.toString());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters();

        // The page-cache entry "customfilter" is parsed as a JSON list of maps, each holding
        // FieldName and Value lists.
        String customfilterSer = getPageCache().get("customfilter");
        if (!Objects.isNull(customfilterSer)) {

            List<Map<String, List<Object>>> customFilters = SerializationUtils.fromJsonString(customfilterSer, ArrayList.class);
            for (Map<String, List<Object>> customFiter : customFilters) {
                List<Object> fieldNames = customFiter.get("FieldName");
                if (fieldNames == null || fieldNames.size() == 0) {
                    continue;
                }
                // 只处理使用组织
                if ("useorg.id".equals(fieldNames.get(0))) {
                    List<Object> orgIds = customFiter.get("Value");
                    if (orgIds != null && orgIds.size() != 0 && orgIds.get(0) != null) {
                        getPageCache().put(ORG, orgIds.get(0).toString());
                    }
                }
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);

    }

    /**
     * Two passes over the exported rows. The first collects assist ids per source entity, the
     * lookup loads numbers with one query per entity, and the second replaces each id with its
     * number.
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        // 将导出数据中辅助项的值由id转换为编码
        DynamicObject[] queryValues = e.getQueryValues();

        Map<String, Set<Long>> entityValues = new HashMap<>(queryValues.length);
        for (DynamicObject queryValue : queryValues) {
            DynamicObjectCollection entries = queryValue.getDynamicObjectCollection("mappingentry");
            for (DynamicObject entry : entries) {
                DynamicObjectCollection assgrpEntries = entry.getDynamicObjectCollection("assgrpentry");
                for (DynamicObject assgrpEntry : assgrpEntries) {
                    DynamicObject assistItem = assgrpEntry.getDynamicObject("assisttype");
                    String value = assgrpEntry.getString("value");
                    String valueType = assistItem.getString("valuetype");
                    if (StringUtils.isNotBlank(value)) {
                        // Value type "3" is skipped here, just as in the rewrite pass, so its
                        // value never needs a lookup.
                        if ("3".equals(valueType)) {
                            continue;
                        }

                        String entityId;
                        // Value type "2" always looks up assistant data detail; other types use
                        // the entity named by the assist type's value source.
                        if ("2".equals(valueType)) {
                            entityId ="bos_assistantdata_detail";
                        } else {
                            entityId = assistItem.getString("valuesource.number");
                        }

                        // Ids are collected into one set per entity, so duplicates across rows and
                        // entries are loaded once.
                        entityValues.compute(entityId, (k, v) -> {
                            if (null == v) {
                                v = new HashSet<>(1);
                            }
                            // The value must parse as a long; export values are treated as numeric
                            // ids here.
                            v.add(Long.valueOf(value));
                            return v;
                        });
                    }
                }
            }
        }

        Map<String, Map<Long, String>> entityNumbers = new HashMap<>(entityValues.size());
        QFBuilder qfBuilder = new QFBuilder();
        for (Map.Entry<String, Set<Long>> entityValue : entityValues.entrySet()) {
            // The builder is reused across entities, so it is cleared to keep filters from piling
            // up.
            qfBuilder.clear();
            qfBuilder.add("id", "in", entityValue.getValue());
            Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(entityValue.getKey(), "number", qfBuilder.toArray());
            // Keys are converted through toString to Long so the later lookup with
            // Long.valueOf(value) matches whatever key type the loader returned.
            Map<Long, String> pkNumbers = loadFromCache.entrySet().stream().collect(Collectors.toMap(x -> Long.valueOf(x.getKey().toString()), x -> x.getValue().getString("number")));
            entityNumbers.put(entityValue.getKey(), pkNumbers);
        }

        // This pass must resolve the entity id exactly as the first pass did, or lookups fall into
        // the empty-value branch.
        for (DynamicObject queryValue : queryValues) {
            DynamicObjectCollection entries = queryValue.getDynamicObjectCollection("mappingentry");
            for (DynamicObject entry : entries) {
                DynamicObjectCollection assgrpEntries = entry.getDynamicObjectCollection("assgrpentry");
                for (DynamicObject assgrpEntry : assgrpEntries) {
                    DynamicObject assistItem = assgrpEntry.getDynamicObject("assisttype");
                    String value = assgrpEntry.getString("value");
                    String valueType = assistItem.getString("valuetype");
                    if (StringUtils.isNotBlank(value)) {
                        if ("3".equals(valueType)) {
                            // 值来源为其他的数据不变
                            continue;
                        }

                        String entityId;
                        if ("2".equals(valueType)) {
                            entityId = "bos_assistantdata_detail";
                        } else {
                            entityId = assistItem.getString("valuesource.number");
                        }

                        // An entity with no loaded map gets an empty value.
                        Map<Long, String> singleEntityNumbers = entityNumbers.get(entityId);
                        if (Objects.isNull(singleEntityNumbers)) {
                            assgrpEntry.set("value", "");
                            continue;
                        }

                        // An id not found among the loaded records yields null from the map, and
                        // null is stored as the value.
                        String number = singleEntityNumbers.get(Long.valueOf(value));
                        assgrpEntry.set("value", number);
                    }
                }
            }
        }

    }

    /**
     * Returns 0 when no org has been cached yet; callers pass that 0 straight into their org
     * filters.
     */
    private long getOrgId() {

        String orgValue = this.getPageCache().get(ORG);
        if (StringUtils.isNotBlank(orgValue)) {
            return Long.parseLong(orgValue);
        }
        return 0L;
    }

    /**
     * Loads only id, enabledate, createorg and masterid. createorg supplies createorg_id and
     * createorg.name for the org check. Returns null when nothing is selected.
     */
    private DynamicObject getAccountTableRefDO() {

        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        if (!selectedRows.isEmpty()) {
            Object pk = selectedRows.get(0).getPrimaryKeyValue();
            return BusinessDataServiceHelper.loadSingle(pk, "bd_accounttableref", String.join(",", "id", "enabledate", "createorg", "masterid"));
        }
        return null;
    }

    private String getEnableStatus(long orgId, long accountTableRefMasterId, Date date) {
        // The filter matches org, exact enable date and masterid; the returned "" lets the
        // Objects.equals("C", status) check fail without a null.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(ORG, "=", orgId);
        qfBuilder.add("enabledate", "=", date);
        qfBuilder.add("accountref.masterid", "=", accountTableRefMasterId);
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache("bd_accttabref_record", ENABLESTATUS, qfBuilder.toArray());
        if (Objects.isNull(record)) {
            return "";
        } else {
            return record.getString(ENABLESTATUS);
        }
    }

    /**
     * 是否是实体组织：根据账簿是否包含该业务单元来判断
     */
    private boolean isBizUnit(long orgId){
        // True when some gl_accountbook row has this org with isbizunit set.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("isbizunit","=",true);
        qfBuilder.add(ORG,"=",orgId);
        return QueryServiceHelper.exists("gl_accountbook", qfBuilder.toArray());
    }

    /**
     * Returns the key saved by setOp, which stays in the page cache until the next successful
     * operation overwrites it.
     */
    private String getOp() {
        return this.getPageCache().get(OP_KEY);
    }


    /**
     * Stores the operation key for confirmCallBack, which runs after the confirmation box closes.
     */
    private void setOp(String op) {
        this.getPageCache().put(OP_KEY,op);
    }
}
