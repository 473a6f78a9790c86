/*
 * Drives the edit form of an account mapping bill, where a source account table and one or more
 * goal account tables become account columns in the "mappingshowentry" grid. The header entry
 * "acttbfieldmappingentry" records which field key (src_act, goal_act0, goal_act1 and so on)
 * belongs to which account table, and every other step reads it: building the entity type,
 * creating controls, F7 filters, loading and saving. Changing a table serializes the current data
 * into the page cache, rebuilds the entity type and grid, creates new data, and afterCreateNewData
 * restores the rows. Saving flattens grid rows into "mappinginfoentry", one row per source/goal
 * pair tagged with its grid row number, and loading groups those rows back by that number. The
 * platform save is always cancelled; after the checks pass, the bill is saved through
 * OperationServiceHelper instead.
 */
package kd.fi.bd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.metadata.edit.AccountEdit;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.formplugin.info.AccountFieldInfo;
import kd.fi.bd.formplugin.info.AssgrepCompareInfo;
import kd.fi.bd.formplugin.info.FieldInfo;
import kd.fi.bd.formplugin.utils.DynamicModifyViewAndModelUtil;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.DynamicObjectSerializeUtil;
import kd.fi.bd.util.FibdApp;

/**
 * 科目对照编辑页面插件
 */
public class AccountMappingEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(AccountMappingEditPlugin.class);

    /**
     * Page cache key for the serialized data entity that rebuildDataEntity writes before
     * recreating the model; afterCreateNewData reads it back to refill the header, mapping entry
     * and grid.
     */
    private static final String CACHE_ORIGINAL_ENTITY       = "cache_original_entity";
    /**
     * Page cache key marking that getEntityType has already run for this page. The first run
     * builds the entity type from the stored bill; later runs build it from the model's current
     * mapping entry.
     */
    private static final String CACHE_INIT                  = "cache_init";
    /**
     * Page cache key holding "true" or "false" from the auto-mapping confirm; actAutoMapping reads
     * it to decide whether goal cells that already hold an account are looked up again.
     */
    private static final String CACHE_AUTO_MAPPING_ALL      = "cache_auto_mapping_all";

    /**
     * Callback id of the auto-mapping confirm; confirmCallBack stores the answer under
     * CACHE_AUTO_MAPPING_ALL and then runs actAutoMapping.
     */
    private static final String CALL_BACK_AUTO_MAPPING      = "call_back_auto_mapping";

    private static final String CTRL_MAPPING_ENTRY_OPTIONS  = "mappingentryoptions";

    private static final String BTN_AUTO_MAPPING            = "automapping";
    private static final String BTN_ASSGREP_COMPARE         = "assgrepcompare";

    private static final String FLAG_TRUE                   = "true";
    private static final String FLAG_FALSE                  = "false";

    /**
     * The modify callback and the option variable below work together: on Yes, save is invoked
     * again with the variable set, and beforeDoOperation then skips the warning on that second
     * pass.
     */
    private static final String CALLBACK_MODIFY             = "callback_modify";
    private static final String OPTION_IS_MODIFY_CONFIRM    = "is_modify_confirm";

    @Override
    public void initialize() {
        super.initialize();

        // 新增的时候，编码可以编辑，其余时候都不能编辑
        OperationStatus status = getView().getFormShowParameter().getStatus();

        // The number can be edited only while the bill is being added; handleSaveAccountMapping
        // disables it again once a save succeeds.
        if (OperationStatus.ADDNEW.equals(status)) {
            // 新增，编码可编辑
            getView().setEnable(Boolean.TRUE, "number");
        } else {
            // 编辑，编码不能编辑
            getView().setEnable(Boolean.FALSE, "number");
        }
    }

    /**
     * Attaches this plugin as the F7 listener of both table pickers and of each dynamic account
     * column named in the mapping entry, so beforeF7Select can filter each of their selection
     * lists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addItemClickListeners(CTRL_MAPPING_ENTRY_OPTIONS);

        BasedataEdit srcAccountTable = this.getView().getControl("srcacttable");
        srcAccountTable.addBeforeF7SelectListener(this);

        BasedataEdit goalAccountTable = this.getView().getControl("goalacttable");
        goalAccountTable.addBeforeF7SelectListener(this);

        Set<String> actFieldKeySet = new HashSet<>();
        // Any exception while reading the model is swallowed, so listeners for the fixed table
        // pickers are still registered and the dynamic key set stays empty.
        try {
            // 从数据层中获取科目字段
            actFieldKeySet = getActTableFieldKeyFromModel();

            getModel().updateCache();
        } catch (Exception ignore) { }

        // Controls for the dynamic keys are produced by onGetControl; a key with no control yields
        // null and gets no listener.
        for (String actFieldKey : actFieldKeySet) {
            BasedataEdit account = this.getView().getControl(actFieldKey);

            if (account != null) {
                account.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Supplies controls for keys that the static form layout lacks: each key listed in the mapping
     * entry gets a new AccountEdit bound to the grid that shows number and name, and "ismapping"
     * gets a TextEdit in the same grid. Any other key keeps the control chosen by the base class.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // 通过字段key动态创建科目编辑控件、暂不支持全异动核算维度
        String key = e.getKey();

        Set<String> actFieldKeySet = new HashSet<>();
        // A failure reading the mapping entry is only logged; the key set stays empty, so no
        // AccountEdit is created for this request.
        try {
            actFieldKeySet = getActTableFieldKeyFromModel();
        } catch (Exception e1) {
            logger.warn("exception caught", e1);
        }

        if (actFieldKeySet.contains(key)) {
            AccountEdit fieldEdit = new AccountEdit();

            fieldEdit.setKey(e.getKey());
            fieldEdit.setView(getView());
            fieldEdit.setEntryKey("mappingshowentry");
            fieldEdit.setDisplayProp("number,name");

            e.setControl(fieldEdit);
        } else if ("ismapping".equals(key)) {
            // The "ismapping" column is a plain text field that updateIsMapping fills with a
            // yes/no resource string.
            TextEdit fieldEdit = new TextEdit();
            fieldEdit.setKey(e.getKey());
            fieldEdit.setView(getView());
            fieldEdit.setEntryKey("mappingshowentry");
            e.setControl(fieldEdit);
        }
    }

    /**
     * Builds the runtime entity type with the dynamic account fields added to a clone of the
     * original type, so the original type is left unchanged. On the first call with a pkId, the
     * stored bill's mapping entry is read from the database and the grid columns are sent to the
     * client. A new bill with no pkId keeps the original type on this first call. Every later call
     * rebuilds from the model's own mapping entry without resending grid columns.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType entityType = e.getOriginalEntityType();

        MainEntityType newMainType;

        try {
            // Clone failure is logged and turned into a KDBizException with the system error code,
            // so form creation stops.
            newMainType = (MainEntityType) entityType.clone();
        } catch (CloneNotSupportedException e1) {
            logger.error(e1.getMessage(), e1);

            throw new KDBizException(e1, BosErrorCode.systemError);
        }

        // CACHE_INIT is set whether or not a pkId exists, so a new bill also takes the model-based
        // branch the next time the entity type is requested.
        if (getPageCache().get(CACHE_INIT) == null) {
            BaseShowParameter param = (BaseShowParameter) getView().getFormShowParameter();

            Object pkId = param.getPkId();

            // Only an existing bill can be read from the database here; its mapping entry is the
            // only source for the dynamic field keys before the model exists.
            if (pkId != null) {
                // 查看
                DynamicObject editData = BusinessDataServiceHelper.loadSingle(pkId, newMainType.getName());

                DynamicObjectCollection actTbFieldMapping = editData.getDynamicObjectCollection("acttbfieldmappingentry");

                List<AccountFieldInfo> actFieldList = new ArrayList<>();

                for (DynamicObject dyn : actTbFieldMapping) {
                    AccountFieldInfo field = new AccountFieldInfo();

                    // Each mapping row's account table supplies the table id, and its name serves
                    // as both the table name and the column header.
                    DynamicObject accountTable = dyn.getDynamicObject("acttb");
                    field.setActTableId(accountTable.getLong("id"));

                    field.setActTableName(new LocaleString(accountTable.getString("name")));
                    field.setFieldName(new LocaleString(accountTable.getString("name")));

                    field.setFieldKey(dyn.getString("fieldkey"));

                    actFieldList.add(field);
                }

                // 保存动态字段与科目表中间的映射，用于数据层和视图层的隐射
                rebuildModelAndGrid(actFieldList, newMainType, true);

                // Setting the new type makes the platform use the clone with the dynamic fields
                // instead of the original type.
                e.setNewEntityType(newMainType);
            }

            // The flag marks that the database-based build has been done once for this page.
            getPageCache().put(CACHE_INIT, FLAG_TRUE);
        } else {
            // 当模型已经创建完毕，重新创建实体时onGetEntity模型，捕获动态科目字段信息、重新动态创建实体模型
            List<AccountFieldInfo> actFieldList = getActFieldFromModel();

            // The false flag rebuilds the server-side controls and entity type but sends no column
            // definitions to the client in this branch.
            rebuildModelAndGrid(actFieldList, newMainType, false);

            e.setNewEntityType(newMainType);
        }
    }

    /**
     * Does work only when rebuildDataEntity has cached a serialized entity; it replays that entity
     * into the freshly created model. The order matters: the mapping entry is rewritten first,
     * then the header is copied (copyDynamicObjectData skips the grid), and then grid rows are
     * recreated so their column keys can be resolved from the new mapping.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 从缓存中恢复数据
        String dataStr = getPageCache().get(CACHE_ORIGINAL_ENTITY);

        if (dataStr != null) {
            // The cached string is read with the model's current entity type, which already
            // carries the rebuilt dynamic fields.
            DynamicObject editData = DynamicObjectSerializeUtil.deserialize(dataStr, this.getModel().getDataEntityType());

            // 恢复动态科目表与字段的映射、刷新网格
            DynamicObjectCollection actMapData = editData.getDynamicObjectCollection("acttbfieldmappingentry");

            List<AccountFieldInfo> actList = new ArrayList<>();

            // Field info for the mapping entry is rebuilt from the cached entity. Rows whose
            // "acttb" is missing would stop this loop, so each cached mapping row is expected to
            // hold a table.
            for (DynamicObject map : actMapData) {
                AccountFieldInfo field = new AccountFieldInfo();
                DynamicObject actTb = map.getDynamicObject("acttb");

                field.setActTableId(actTb.getLong("id"));
                field.setActTableName(new LocaleString(actTb.getString("name")));
                field.setFieldKey(map.getString("fieldkey"));

                actList.add(field);
            }

            // The mapping entry is restored before anything else because
            // getActTableFieldMapFromModel below reads it.
            saveActTableMapToModel(actList);

            DynamicObjectCollection showEntry = editData.getDynamicObjectCollection("mappingshowentry");

            // 先拷贝单据头部分的数据
            copyDynamicObjectData(editData, getModel().getDataEntity(true));

            // 恢复动态表格中的数据
            if (showEntry != null && !showEntry.isEmpty()) {
                // One grid row is created for each cached row; index[i] pairs the i-th cached row
                // with the i-th new row.
                int[] index = getModel().batchCreateNewEntryRow("mappingshowentry", showEntry.size());

                int i = 0;

                // 保存实体字段与科目表中间的映射，用于主数据层与视图模型的映射
                Map<Long, String> actTableFieldMap = getActTableFieldMapFromModel();

                for (DynamicObject row : showEntry) {
                    // 恢复科目字段数据
                    for (AccountFieldInfo field : actList) {
                        String fieldKey = field.getFieldKey();

                        DynamicObject fieldData = row.getDynamicObject(fieldKey);

                        if (fieldData != null) {
                            // src_act is a fixed key that never moves, so its value is written
                            // under the same key.
                            if ("src_act".equals(fieldKey)) {
                                // 该字段不是动态增加的字段、直接使用以定义好的字段key
                                getModel().setValue(fieldKey, fieldData.getLong("id"), index[i]);
                            } else {
                                // A goal value is placed by its own account table: the column
                                // comes from the account's accounttable_id, not from the key it
                                // was read under. A value therefore lands only in the column whose
                                // current table matches its table.
                                long actTableId = fieldData.getLong("accounttable_id");

                                fieldKey = actTableFieldMap.get(actTableId);

                                // When the source and a goal column use the same table, the
                                // table-to-key map can resolve to src_act; this guard keeps a goal
                                // value from overwriting the source column.
                                if (fieldKey != null && !"src_act".equals(fieldKey)) {
                                    getModel().setValue(fieldKey, fieldData.getLong("id"), index[i]);
                                }
                            }
                        }
                     }

                    i++;
                }
            }

            // The cache is updated and the whole view is refreshed so the restored header and grid
            // values reach the client.
            getModel().updateCache();

            getView().updateView();
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        onlyViewWhileNotCreateOrgOrPersonalized();

        // The order is needed: the stored pairs are expanded into grid rows first, and then each
        // row's full-mapping flag is computed from those grid values.
        loadData();

        updateIsMappingAfterLoadData();
    }

    /**
     * Switches the form to view-only unless the bill's create org equals the org cached by the
     * parent page, or the caller passed isPersonalizedModify as true. Example: create org 100 and
     * parent cache 200 gives view-only. When the parent cache is missing, getUseOrgId returns 0,
     * which differs from any stored org id, so the form is view-only unless the bill is
     * personalized.
     */
    private void onlyViewWhileNotCreateOrgOrPersonalized() {
        Long createOrgID = (Long) this.getModel().getValue("createorg_id");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Boolean isPersonalizedModify = (Boolean) customParams.getOrDefault("isPersonalizedModify", Boolean.FALSE);
        // The Long create org is unboxed against the long from getUseOrgId, so this is a numeric
        // comparison.
        if (createOrgID != getUseOrgId()) {
            if (!isPersonalizedModify) {
                this.getView().setStatus(OperationStatus.VIEW);
            }
        }
    }

    /**
     * Reads the org id cached under "createOrg" by the parent page. It returns 0 and logs when
     * there is no parent page id, no parent view or no cached value.
     */
    private long getUseOrgId(){
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        if (StringUtils.isNotBlank(parentPageId)) {
            IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
            if (!Objects.isNull(parentView)) {
                IPageCache parentPageCache = parentView.getPageCache();
                String orgValue = parentPageCache.get("createOrg");
                if (StringUtils.isNotBlank(orgValue)) {
                    return Long.parseLong(orgValue);
                }
            }
        }
        logger.info("can not catch selected org at page cache for createOrg key.");
        return 0L;
    }

    /**
     * Both toolbar buttons first require checkMappingData to pass, so the source table, goal
     * tables and grid rows are valid before either action.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        if (BTN_AUTO_MAPPING.equals(key)) {
            // 自动对照
            if (checkMappingData()) {
                // The answer decides whether goal cells that already hold an account are looked up
                // again; the work continues in confirmCallBack.
                this.getView().showConfirm(ResManager.loadKDString("是否重新对照已填科目？", "AccountMappingEditPlugin_0", "fi-bd-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALL_BACK_AUTO_MAPPING));
            }
        } else if(BTN_ASSGREP_COMPARE.equals(key)){
            // 核算维度校验
            if (checkMappingData()) {
                showAssgrepCompare();
            }
        }
    }

    /**
     * Adds filters to the selection list before an F7 opens. Table pickers are limited to tables
     * of the use org and its superiors. Account columns are limited to the table bound to that
     * column in the mapping entry, and to enabled leaf accounts visible to the use org. The source
     * column also excludes accounts already used as a source in any grid row.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Object source = evt.getSource();

        Control sourceCtl = (Control) source;

        String key = sourceCtl.getKey();

        if (key == null) {
            return;
        }

        ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();

        ListFilterParameter filterParam = showParam.getListFilterParameter();

        List<QFilter> qFilters = filterParam.getQFilters();

        if (key.equals("srcacttable") || key.equals("goalacttable")) {
            // 只能选择可用的当前组织或上级组织下的科目表(获取当前所属组织)
            Long useOrgId = this.getUseOrgId();

            // Superior org ids are looked up through BDUtil with the use org; the second argument
            // true is passed as it stands.
            List<Long> superiorOrgIds = BDUtil.getAllSuperiorOrgIds(useOrgId, true);

            qFilters.add(new QFilter("org", "in", superiorOrgIds));

        }

        // Dynamic goal keys are all "goal_act" plus a position number, so the prefix test covers
        // every goal column.
        if (key.equals("src_act") || key.startsWith("goal_act")) {
            List<AccountFieldInfo> actFieldList = getActFieldFromModel();

            // 获取字段key对应的科目表id
            Long actTableId = getActTableIdByFieldKey(actFieldList, key);

            // A column with no table in the mapping entry cannot be filtered, so the selection is
            // cancelled and a tip is shown.
            if (actTableId == null) {
                evt.setCancel(true);

                this.getView().showTipNotification(ResManager.loadKDString("请先绑定科目表", "AccountMappingEditPlugin_1", "fi-bd-formplugin"));

                return;
            }

            qFilters.add(new QFilter("accounttable", "=", actTableId));
            qFilters.add(new QFilter("enable", "=", "1"));
            qFilters.add(new QFilter("isleaf", "=", "1"));

            Long useOrgId = this.getUseOrgId();

            qFilters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", useOrgId));

            // Source accounts from every grid row are collected, including the current cell's own
            // value, and excluded by id so the same source account is not picked twice.
            if(key.equals("src_act")){
                // 明细中已选的源科目不能重复选择
                DynamicObjectCollection showEntry = this.getModel().getEntryEntity("mappingshowentry");

                Set<Object> accountIds = new HashSet<>(showEntry.size());

                for (DynamicObject dyn : showEntry) {
                    DynamicObject srcAct = dyn.getDynamicObject("src_act");
                    if (srcAct == null) {
                        continue;
                    }

                    accountIds.add(srcAct.getPkValue());
                }

                qFilters.add(new QFilter("id", "not in", accountIds));
            }
        }
    }

    /**
     * Reacts to three kinds of change. A new source table rebuilds the columns and replaces all
     * grid rows with that table's accounts. New goal tables rebuild the columns, keep the rows
     * through the cache round-trip and recompute every row's flag. An account cell change
     * recomputes only the first changed row's flag.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();

        // Only the first entry of the change set is used for the row index.
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        // 应该和源科目表进行联动（源科目表变更、相应只能选择的明细所属的科目表需要动态修改）
        if ("srcacttable".equals(propName)) {
            // 源科目表变更（需要删除分录中不存在的动态字段）
            buildMappingEntry();
            loadSrcAct();
        } else if ("goalacttable".equals(propName)) {
            // The column rebuild in buildMappingEntry recreates the model, so every row's flag is
            // recomputed afterwards rather than just one row's.
            buildMappingEntry();
            updateIsMappingAfterLoadData();
        } else if ("src_act".equals(propName) || propName.startsWith("goal_act")) {
            // 当前是否全部对照
            updateIsMapping(rowIndex);
        }
    }

    /**
     * Save runs in two passes for a bill that already exists in the database. The first pass shows
     * a warning about vouchers already synced, then cancels; on Yes, confirmCallBack invokes save
     * again with the confirm variable set. New bills skip the warning. The platform save is always
     * cancelled; when the four checks pass, handleSaveAccountMapping saves the bill directly.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();

        if (source instanceof Save) {
            // 保存操作
            Save save = (Save) source;

            // The variable is present only on the save that confirmCallBack starts after the user
            // answers Yes.
            boolean isConfirm = save.getOption().containsVariable(OPTION_IS_MODIFY_CONFIRM);

            if (!isConfirm) {
                boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();

                if (fromDatabase) {
                    this.getView().showConfirm(ResManager.loadKDString("当前科目对照关系可能已经进行过凭证协同，修改之后，请注意是否需要重新协同凭证。",
                            "AccountMappingEditPlugin_20", FibdApp.instance.commonModule()), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(CALLBACK_MODIFY, this));

                    args.setCancel(true);
                    return;
                }
            }

            // The platform save is cancelled on every path, whether the checks pass or fail.
            args.setCancel(true);

            // The checks run in this order and stop at the first failure, each showing its own
            // tip. checkDataValidity depends on checkMappingData having already rejected rows with
            // no source account.
            if (checkOrgAndNumber() && checkMappingData() && checkDuplicationData() && checkDataValidity()) {
                handleSaveAccountMapping(args);

                // The changed flag is cleared after the direct save is attempted, whatever its
                // result.
                getModel().setDataChanged(false);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    /**
     * Before closing, the parent view is refreshed so its display is updated after this form's
     * edits.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // 主界面更新视图
        this.getView().getParentView().updateView();
    }

    /**
     * For a copied bill, the source bill is loaded by the show parameter's pkId. Its header and
     * entries, but not the grid, are copied into the new data, and loadData expands the stored
     * pairs into grid rows. Number and name are then cleared so the copy must get its own before
     * it can save.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // 假如是复制得到的保存
        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();

        // 手动把数据加载到数据模型里面
        // 从数据库中查询得到原始的源数据
        DynamicObject copyFrom = BusinessDataServiceHelper.loadSingle(param.getPkId(), "bd_accountmapping");
        copyDynamicObjectData(copyFrom, getModel().getDataEntity(true));

        loadData();

        // 根据加载得到的动态字段来计算是否全部对照
        updateIsMappingAfterLoadData();

        // checkOrgAndNumber rejects a blank number, so the copy cannot be saved until the user
        // enters one.
        getModel().setValue("number", null);
        getModel().setValue("name", null);
    }

    /**
     * For auto mapping, both answers run actAutoMapping: Yes looks up every goal cell again, No
     * fills only empty cells. For the modify warning, only Yes invokes save again, with the
     * confirm variable set.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();

        MessageBoxResult result = evt.getResult();

        if (CALL_BACK_AUTO_MAPPING.equals(callBackId)) {
            // 自动对照
            if (MessageBoxResult.Yes.equals(result)) {
                // 全部自动对照
                getPageCache().put(CACHE_AUTO_MAPPING_ALL, FLAG_TRUE);
            } else {
                getPageCache().put(CACHE_AUTO_MAPPING_ALL, FLAG_FALSE);
            }

            actAutoMapping();
        } else if (CALLBACK_MODIFY.equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            // A fresh option carries the confirm variable, which lets beforeDoOperation skip the
            // warning on the second pass.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPTION_IS_MODIFY_CONFIRM, FLAG_TRUE);
            getView().invokeOperation("save", operateOption);
        }
    }

    /**
     * Import rows name the source account by number. For each "mappinginfoentry" row, the number
     * is removed and replaced by the id of the account with that number in the imported source
     * table that is visible to the current create org. A number that cannot be found throws from
     * getAccountId and stops the import.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();

        Map<String, Object> srcActTable = (Map<String, Object>) sourceData.get("srcacttable");
        String srcActTableNumber = (String) srcActTable.get("number");


        Long createOrgId = (Long) this.getModel().getValue("createorg_id");

        List<Map<String,Object>> mappingInfoEntry = (List<Map<String,Object>>) sourceData.get("mappinginfoentry");

        // Each import row runs its own table load and account query through getAccountId.
        for (Map<String,Object> mappingInfo : mappingInfoEntry) {
            // 取出编码再删除，再通过编码查找字段id
            Map<String,Object> srcAccount = (Map<String, Object>) mappingInfo.get("srcact");
            // remove both reads the number and drops it, so only the id is left under "srcact".
            String srcActNumber = (String) srcAccount.remove("number");

            Long accountId = getAccountId(srcActTableNumber, createOrgId, srcActNumber);

            srcAccount.put("id", accountId);
        }
    }

    /**
     * Resolves an account number to an id in two steps. The account table is loaded by number,
     * then every account of that table visible to the org is read into a number-to-id map. A
     * missing number throws a KDBizException that names it.
     */
    private Long getAccountId(String actTableNumber, Long orgId, String accountNumber){
        // 获取科目表ID
        DynamicObject accountTableDyn = BusinessDataServiceHelper.loadSingle("bd_accounttable",
            "id", new QFilter[] {new QFilter("number", "=", actTableNumber)});

        // loadSingle yields no object when no table has that number, so the table number must
        // exist for this read to succeed.
        long accountTableId = accountTableDyn.getLong("id");

        QFilter[] filters = new QFilter[] { new QFilter("accounttable", "=", accountTableId),
            BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId) };

        Map<String, Long> acct = new HashMap<>();

        try (DataSet ds = QueryServiceHelper.queryDataSet("AccountMappingEditPlugin.beforeImportData",
            "bd_accountview", "id, number", filters, null)) {

            // When several rows share a number, put keeps the id of the last row the data set
            // returns for it.
            for (Row row : ds) {
                acct.put(row.getString("number"), row.getLong("id"));
            }
        }

        Long acctId = acct.get(accountNumber);

        if (acctId == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("该组织下找不到编码为：%s的科目数据", "AccountMappingEditPlugin_2", "fi-bd-formplugin"), accountNumber));
        }

        return acctId;
    }


    /**
     * 作用：
     *    修改源科目表字段后，动态调整明细数据
     *    修改目标科目表字段后，动态调整明细数据
     */
    private void buildMappingEntry() {
        // 获取当前源科目表和目标科目表信息，根据情况动态去掉或增加字段
        DynamicObject srcActTable = (DynamicObject) this.getModel().getValue("srcacttable");

        // Recomputes the column list from the header and rebuilds the grid. The source table
        // always gets key src_act. Goal tables get goal_act0, goal_act1 and so on, in the order of
        // the goalacttable rows. Example: goal tables X then Y give goal_act0 for X and goal_act1
        // for Y; removing X makes Y goal_act0. The mapping is saved first because the rebuild and
        // the later restore both read it.
        DynamicObjectCollection goalActTables = (DynamicObjectCollection) this.getModel().getValue("goalacttable");

        List<AccountFieldInfo> accountFields = new ArrayList<>();

        if (srcActTable != null) {
            AccountFieldInfo srcActField = new AccountFieldInfo();
            srcActField.setFieldKey("src_act");
            srcActField.setActTableId(srcActTable.getLong("id"));
            srcActField.setActTableName(new LocaleString(srcActTable.getString("name")));
            srcActField.setFieldName(new LocaleString(srcActTable.getString("name")));

            accountFields.add(srcActField);
        }

        int cnt = 0;

        // Each goalacttable row holds one selected table under "fbasedataid"; cnt increases once
        // per row, so keys follow row positions.
        for (DynamicObject goalActTable : goalActTables) {
            AccountFieldInfo goalActField = new AccountFieldInfo();
            String fieldKey = "goal_act" + cnt++;
            goalActField.setFieldKey(fieldKey);
            DynamicObject accountTable = goalActTable.getDynamicObject("fbasedataid");
            goalActField.setActTableId(accountTable.getLong("id"));
            goalActField.setActTableName(new LocaleString(accountTable.getString("name")));
            goalActField.setFieldName(new LocaleString(accountTable.getString("name")));

            accountFields.add(goalActField);
        }

        // 先保存到实体的单据头，再动态重建实体，最后调用updateCache和updateView
        saveActTableMapToModel(accountFields);

        // rebuildDataEntity serializes the current data and recreates the model, so the current
        // values come back only through afterCreateNewData.
        rebuildDataEntity(accountFields);
    }

    /*
     * 作用：
     *   动态保存科目表字段的映射信息
     */
    private void saveActTableMapToModel(List<AccountFieldInfo> actList) {
        // Clears the mapping entry and writes one row per field, holding the table id and the
        // field key. This entry is the shared record that every later lookup of the dynamic
        // columns reads.
        IDataModel model = this.getModel();

        model.deleteEntryData("acttbfieldmappingentry");

        for (AccountFieldInfo actField : actList) {
            int rowIndex = model.createNewEntryRow("acttbfieldmappingentry");
            model.setValue("acttb", actField.getActTableId(),  rowIndex);
            model.setValue("fieldkey", actField.getFieldKey(),  rowIndex);
        }
    }

    /*
     * 作用：
     *   动态创建实体字段、网格列、控件
     */
    private void rebuildModelAndGrid(List<AccountFieldInfo> actList, MainEntityType mainEntityType, boolean rebuildGrid) {
        // The steps run in a fixed order: the fields are added to the entity type, the grid
        // controls are rebuilt, the property indexes are recreated so the new properties can be
        // found by name, and the model cache is updated.
        DynamicModifyViewAndModelUtil.rebuildEntityType(mainEntityType, "mappingshowentry", actList, getIsMappingField());

        // 动态重建视图
        drawGrid(actList, rebuildGrid);

        // 更新所有索引
        mainEntityType.createPropIndexsNoCache();

        IDataModel model = this.getModel();
        model.updateCache();
    }

    /*
     * 作用：
     *   动态绘制网格，指定序号列
     */
    private void drawGrid(List<AccountFieldInfo> actFieldList, boolean rebuildGrid) {
        // Column definitions are the sequence column, then one column per account field, then the
        // "ismapping" text column.
        List<Map<String, Object>> cols = new ArrayList<>();

        // 添加序号列
        cols.add(createSeqColumn());

        EntryAp entryAp4Act = DynamicModifyViewAndModelUtil.createDynamicEntryAp4Act("mappingshowentry", actFieldList);
        EntryAp entryAp4Text = DynamicModifyViewAndModelUtil.createDynamicEntryAp4Text("mappingshowentry", getIsMappingField());

        // The text column's items are appended to the account entry so a single runtime container
        // holds all dynamic controls.
        entryAp4Act.getItems().addAll(entryAp4Text.getItems());

        // 获取科目和文本字段的信息
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> newColumns = (List<Map<String, Object>>) entryAp4Act.createControl().get("columns");
        cols.addAll(newColumns);

        EntryGrid entryGrid = this.getView().getControl("mappingshowentry");
        List<Control> items = entryGrid.getItems();
        // The server-side grid items are replaced with the new runtime controls. updateIsMapping
        // later scans these items to find the goal columns.
        items.clear();
        List<Control> fieldEdits = entryAp4Act.<Container>buildRuntimeControl().getItems();

        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(getView());
            items.add(fieldEdit);
        }

        // Only rebuildGrid true sends the new header to the client through the client proxy;
        // otherwise the client's current columns stay as they are.
        if (rebuildGrid) {
            // 更新前端列表的表头
            Map<String, Object> meta = new HashMap<>(8);
            meta.put("rk", "rk");
            meta.put("seq", "fseq");
            meta.put("columns", cols);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.preInvokeControlMethod("mappingshowentry", "createGridColumns", meta);
        }
    }

    /*
     * 作用：
     *   重建实体模型、在重建之前保存原始的单据数据
     */
    private void rebuildDataEntity(List<AccountFieldInfo> actFieldList) {
        // Saves the current data, rebuilds the type and grid, then creates empty new data of the
        // rebuilt type inside the model's init block. The serialization has to come first because
        // it uses the entity type from before the rebuild. The restore happens in
        // afterCreateNewData, which reads the cached string.
        IDataModel model = this.getModel();

        // 保存之前的数据
        DynamicObject oriEntity = model.getDataEntity(true);
        String dataStr = DynamicObjectSerializeUtil.serialize(oriEntity, model.getDataEntityType());
        this.getPageCache().put(CACHE_ORIGINAL_ENTITY, dataStr);

        rebuildModelAndGrid(actFieldList, getModel().getDataEntityType(), true);

        model.beginInit();
        model.createNewData(new DynamicObject((model.getDataEntityType())));
        model.endInit();
    }

    /*
     * 作用：
     *   创建序号列
     */
    private Map<String, Object> createSeqColumn() {
        // Describes the sequence column as a map: data index "seq", width 60, number field type,
        // not fixed when paging.
        Map<String, Object> col = new HashMap<>(8);
        col.put("dataIndex", "seq");
        col.put("width", 60);
        col.put("header", new LocaleString(ResManager.loadKDString("序号", "AccountMappingEditPlugin_3", "fi-bd-formplugin")));
        col.put("type", "numberfield");
        col.put("isColPageFixed", false);

        return col;
    }

    private List<FieldInfo> getIsMappingField(){
        // Returns a one-element list describing the "ismapping" text column; it is passed both to
        // the entity rebuild and to the grid drawing.
        List<FieldInfo> fieldInfoList = new ArrayList<>();

        FieldInfo field = new FieldInfo();
        field.setFieldKey("ismapping");
        field.setFieldName(new LocaleString(ResManager.loadKDString("完全对照", "AccountMappingEditPlugin_4", "fi-bd-formplugin")));
        fieldInfoList.add(field);

        return fieldInfoList;
    }

    /*
     * 作用：
     *   复制动态实体中的数据
     */
    private void copyDynamicObjectData(DynamicObject from, DynamicObject to) {
        // Copies by walking the target's properties, so only properties that the target type has
        // are read from the source. Collection properties are cleared and refilled row by row
        // through recursion. Any property named "mappingshowentry" is skipped at every level. All
        // other values are assigned with set.
        DataEntityPropertyCollection propColl = to.getDataEntityType().getProperties();

        for (IDataEntityProperty prop : propColl) {
            String propName = prop.getName();

            if ("mappingshowentry".equals(propName)) {
                // 分录属性暂不拷贝、单独拷贝
                continue;
            }

            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectCollection fromColl = from.getDynamicObjectCollection(propName);

                DynamicObjectCollection toColl = to.getDynamicObjectCollection(propName);

                // The target rows are cleared first, so rows already in the target are replaced
                // rather than added to.
                toColl.clear();

                for(DynamicObject fromRow : fromColl){
                    DynamicObject toRow = toColl.addNew();
                    copyDynamicObjectData(fromRow , toRow);
                }
            } else {
                to.set(propName, from.get(propName));
            }
        }
    }

    /**
     * Builds field info from the model's mapping entry in entry order. A row without a table keeps
     * only its field key, and its table id is left unset.
     */
    private List<AccountFieldInfo> getActFieldFromModel () {
        List<AccountFieldInfo> actFieldList = new ArrayList<>();

        DynamicObjectCollection actTbFieldMapping = this.getModel().getEntryEntity("acttbfieldmappingentry");

        for (DynamicObject dyn : actTbFieldMapping) {
            AccountFieldInfo accountField = new AccountFieldInfo();
            DynamicObject accountTable = dyn.getDynamicObject("acttb");

            if (accountTable != null) {
                long accountTableId = accountTable.getLong("id");
                String accountTableName = accountTable.getString("name");

                accountField.setActTableId(accountTableId);

                accountField.setActTableName(new LocaleString(accountTableName));
                accountField.setFieldName(new LocaleString(accountTableName));
            }

            accountField.setFieldKey(dyn.getString("fieldkey"));

            actFieldList.add(accountField);
        }

        return actFieldList;
    }

    /**
     * Collects the set of field keys from the mapping entry. Being a HashSet, its iteration order
     * is not the entry order; callers that depend on order do not use it.
     */
    private Set<String> getActTableFieldKeyFromModel() {
        Set<String> fieldKeySet = new HashSet<>();

        DynamicObjectCollection actMapData = this.getModel().getEntryEntity("acttbfieldmappingentry");

        for (DynamicObject map : actMapData) {
            fieldKeySet.add(map.getString("fieldkey"));
        }

        return fieldKeySet;
    }

    /**
     * Maps a table id to a field key. When two fields share one table, put keeps the later entry.
     * Example: source and goal both use table 5; the rows are src_act then goal_act0, so 5 maps to
     * goal_act0.
     */
    private Map<Long, String> getActTableFieldMapFromModel() {

        DynamicObjectCollection actMapData = this.getModel()
            .getEntryEntity("acttbfieldmappingentry");
        Map<Long, String> actFieldMap = new HashMap<>(8);

        for (DynamicObject map : actMapData) {
            DynamicObject actTb = map.getDynamicObject("acttb");

            if (actTb != null) {
                actFieldMap.put(actTb.getLong("id"), map.getString("fieldkey"));
            }
        }

        return actFieldMap;
    }

    /**
     * Returns the table id of the first entry with a matching key, or null when the key is not
     * mapped. beforeF7Select treats null as no table bound.
     */
    private Long getActTableIdByFieldKey(List<AccountFieldInfo> actFieldList, String fieldKey) {
        for (AccountFieldInfo field : actFieldList) {
            String key = field.getFieldKey();
            if (key != null && key.equals(fieldKey)) {
                return field.getActTableId();
            }
        }

        return null;
    }

    /**
     * 作用：
     *    校验保存时组织和编码字段
     */
    private boolean checkOrgAndNumber() {
        // 校验创建组织和编码不能为空，且必须唯一
        Long createOrgId = (Long) this.getModel().getValue("createorg_id");

        // Both the create org and the number are required. The number must not already be used by
        // another bill of the same create org; the id != condition excludes this bill itself when
        // it is saved again.
        if (createOrgId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("创建组织不能为空", "AccountMappingEditPlugin_5", "fi-bd-formplugin"));
            return false;
        }

        String number = (String) this.getModel().getValue("number");
        if (kd.bos.util.StringUtils.isBlank(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码不能为空", "AccountMappingEditPlugin_6", "fi-bd-formplugin"));
            return false;
        }

        DynamicObject dataEntity = getModel().getDataEntity();
        Object pkValue = dataEntity.getPkValue();
        QFilter createOrgFilter = new QFilter("createorg", "=", createOrgId);
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter idFilter = new QFilter("id", "!=", pkValue);

        boolean exists = QueryServiceHelper.exists("bd_accountmapping", new QFilter[] {createOrgFilter, numberFilter, idFilter});

        if (exists) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s:“编码”、“创建组织”均已存在，请至少修改一项", "AccountMappingEditPlugin_7", "fi-bd-formplugin"), number));
        }

        return !exists;
    }

    /**
     * 作用：
     *    校验对照数据
     */
    private boolean checkMappingData() {
        // 源科目表和目标科目表均不能为空
        DynamicObject srcActTable = (DynamicObject) this.getModel().getValue("srcacttable");
        // Requires a source table and at least one goal table. Each grid row then needs a source
        // account, and no source account may appear in two rows. The first row number seen for
        // each account is kept for the duplicate tip. Example: rows 2 and 5 both holding account
        // id 1001 give a tip naming rows 2 and 5.
        if (srcActTable == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择源科目表", "AccountMappingEditPlugin_8", "fi-bd-formplugin"));
            return false;
        }

        DynamicObjectCollection goalActTables = (DynamicObjectCollection) this.getModel().getValue("goalacttable");

        if (goalActTables.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择目标科目表", "AccountMappingEditPlugin_9", "fi-bd-formplugin"));
            return false;
        }

        // 当前输入
        DynamicObject saveData = getModel().getDataEntity(true);
        DynamicObjectCollection showEntry = saveData.getDynamicObjectCollection("mappingshowentry");

        // 源科目表中的源科目不能为空
        // 同一个源科目不能重复出现
        Map<Long, Integer> srcActMap = new HashMap<>(8);

        for (DynamicObject showRow : showEntry) {
            // The row's "seq" value is its number as shown in the tips.
            int rowIndex = showRow.getInt("seq");
            DynamicObject showSrcAct = showRow.getDynamicObject("src_act");

            if (showSrcAct == null) {
                String actTbName = saveData.getDynamicObject("srcacttable")
                    .getLocaleString("name").getLocaleValue();

                this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("对照信息中源科目表【%s】第【%d】行不能为空", "AccountMappingEditPlugin_10", "fi-bd-formplugin"), actTbName,
                    rowIndex), 5000);

                // The tip is shown for 5000, and the check stops at the first row with no source
                // account.
                return false;
            }

            boolean exist = srcActMap.containsKey(showSrcAct.getLong("id"));

            if (exist) {
                String srcActName = showSrcAct.getString("name");
                String srcActNumber = showSrcAct.getString("number");
                int preRowIndex = srcActMap.get(showSrcAct.getLong("id"));

                this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("对照信息中源科目【%1$s】第【%2$d】行和第【%3$d】行重复", "AccountMappingEditPlugin_11",
                        "fi-bd-formplugin"), String.join(",", srcActNumber, srcActName), preRowIndex,
                    rowIndex), 5000);

                return false;
            }

            srcActMap.put(showSrcAct.getLong("id"), rowIndex);
        }

        return true;
    }

    // 校验是否存在相同的科目对照关系
    private boolean checkDuplicationData() {
        // Rejects the save when another bill visible to this create org has the same source table
        // and shares at least one goal table. Example: an existing bill maps A to X and Y; a new
        // bill mapping A to Y and Z intersects on Y and is rejected, while mapping A to Z alone
        // passes.
        DynamicObject saveData = getModel().getDataEntity(true);

        // 源科目表
        DynamicObject srcActTable = saveData.getDynamicObject("srcacttable");

        // 目标科目表
        DynamicObjectCollection goalActTables = saveData
            .getDynamicObjectCollection("goalacttable");

        // id
        Object id = saveData.getPkValue();

        // 创建组织
        long createOrgId = saveData.getLong("createorg_id");

        QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountmapping",
            createOrgId);

        // Excluding this bill's own id lets an existing bill be saved again without matching
        // itself.
        QFilter idFilter = new QFilter("id", "!=", id);

        QFilter srcActTableFilter = new QFilter("srcacttable", "=", srcActTable.getPkValue());

        // 查询相同源科目表的数据
        DynamicObject[] sameSrcActTableData = BusinessDataServiceHelper.load("bd_accountmapping",
            "goalacttable", new QFilter[] { idFilter, baseFilter, srcActTableFilter });

        if (sameSrcActTableData.length > 0) {
            // 目标科目表
            List<Long> goalActTableIdList = new ArrayList<>(goalActTables.size());

            for (DynamicObject dyn : goalActTables) {
                goalActTableIdList
                    .add(dyn.getLong("fbasedataid_id"));
            }

            for (DynamicObject data : sameSrcActTableData) {
                DynamicObjectCollection actTableList = data
                    .getDynamicObjectCollection("goalacttable");

                List<Long> actTableIdList = new ArrayList<>(actTableList.size());

                for (DynamicObject dyn : actTableList) {
                    actTableIdList
                        .add(dyn.getLong("fbasedataid_id"));
                }

                // retainAll on a copy leaves the intersection of this bill's goal tables and the
                // other bill's; any common id means a conflict.
                List<Long> tempList = new ArrayList<>(goalActTableIdList.size());

                tempList.addAll(goalActTableIdList);

                tempList.retainAll(actTableIdList);

                if (!tempList.isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("本组织下已存在相同的对照关系，不能重复创建", "AccountMappingEditPlugin_12", "fi-bd-formplugin"));

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 源科目非明细、目标科目非明细
     */
    private boolean checkDataValidity() {
        // Checks each row in order and stops at the first failure. The source account must be a
        // leaf. Each filled goal cell must have the same account type value as the source, the
        // same cash-like status, and must be a leaf. Empty goal cells are skipped. Source accounts
        // are assumed present because checkMappingData runs first.
        DynamicObject saveData = getModel().getDataEntity(true);
        DynamicObjectCollection entryShow = saveData.getDynamicObjectCollection("mappingshowentry");

        for (DynamicObject row : entryShow) {
            int seq = row.getInt("seq");

            DynamicObject showSrcAct = row.getDynamicObject("src_act");
            String showSrcActName = showSrcAct.getString("name");
            String showSrcActNumber = showSrcAct.getString("number");

            DynamicObject srcActTypeDyn = showSrcAct.getDynamicObject("accounttype");
            String srcActType = srcActTypeDyn.getString("accounttype");
            // An account counts as cash-like when any one of iscash, isbank or iscashequivalent is
            // true.
            boolean srcIsCashType = showSrcAct.getBoolean("iscash") || showSrcAct.getBoolean("isbank")
                    || showSrcAct.getBoolean("iscashequivalent");
            boolean srcActIsLeaf = showSrcAct.getBoolean("isleaf");

            if (!srcActIsLeaf) {
                this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("第%d行：源科目【%s】为非明细科目", "AccountMappingEditPlugin_13", "fi-bd-formplugin"),
                        seq, String.join(",", showSrcActNumber,
                            showSrcActName)));

                return false;
            }

            // The key set is read again for every row; src_act is skipped inside the loop so only
            // goal columns are compared.
            Set<String> fieldKeySet = getActTableFieldKeyFromModel();

            for (String fieldKey : fieldKeySet) {
                if ("src_act".equals(fieldKey)) {
                    continue;
                }

                DynamicObject showGoalAct = row.getDynamicObject(fieldKey);

                if (showGoalAct == null) {
                    // 可能为空
                    continue;
                }

                DynamicObject goalActTypeDyn = showGoalAct.getDynamicObject("accounttype");
                String goalActType = goalActTypeDyn.getString("accounttype");

                if (!srcActType.equals(goalActType)){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行：源科目【%s】与目标科目科目类型不一致", "AccountMappingEditPlugin_14", "fi-bd-formplugin"), seq,
                        String.join(",", showSrcActNumber, showSrcActName)));

                     return false;
                }

                boolean goalIsCashType = showGoalAct.getBoolean("iscash") || showGoalAct.getBoolean("isbank")
                    || showGoalAct.getBoolean("iscashequivalent");

                // The cash-like status must match in both directions. Example: a bank source with
                // an ordinary goal fails, two ordinary accounts pass, and two cash-like accounts
                // pass.
                if (srcIsCashType != goalIsCashType){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行：非现金类科目不能对应现金类科目", "AccountMappingEditPlugin_15", "fi-bd-formplugin"), seq));
                    return false;
                }

                boolean goalActIsLeaf = showGoalAct.getBoolean("isleaf");

                if (!goalActIsLeaf) {
                    String goalActName = showGoalAct.getString("name");
                    String goalActNumber = showGoalAct.getString("number");

                    this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("第%d行：目标科目【%s】为非明细科目", "AccountMappingEditPlugin_16", "fi-bd-formplugin"),
                            seq, String.join(",", goalActNumber,
                                goalActName)));

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 保存科目对照信息分录和数据
     */
    private void handleSaveAccountMapping(BeforeDoOperationEventArgs args) {
        // Flattens the grid into "mappinginfoentry" and saves it. Each filled goal cell becomes
        // one row holding the source, the goal and the grid row's seq as rowindex. A grid row with
        // no goal becomes one source-only row. Example: seq 3 with goal_act0 filled and goal_act1
        // empty gives one row (source, goal_act0 value, 3). The data is copied onto a fresh
        // object, or onto the stored one loaded by id, and saved with the Save's option.
        BaseShowParameter baseParam = (BaseShowParameter)this.getView().getFormShowParameter();

        String formId = baseParam.getFormId();

        DynamicObject saveData = getModel().getDataEntity(true);

        DynamicObjectCollection showEntry = saveData.getDynamicObjectCollection("mappingshowentry");
        DynamicObjectCollection saveEntry = saveData.getDynamicObjectCollection("mappinginfoentry");

        // The stored entry is rebuilt entirely from the grid every time, so no earlier rows
        // survive.
        saveEntry.clear();

        Set<String> actTableField = getActTableFieldKeyFromModel();

        // The entry's own seq counts every saved row from 0 across the whole grid, independent of
        // the grid row numbers kept in rowindex.
        int seq = 0;

        // 从动态网格中搜集对照信息
        for (DynamicObject showRow : showEntry) {
            DynamicObject showSrcAct = showRow.getDynamicObject("src_act");

            int rowIndex = showRow.getInt("seq");

            // 遍历目标科目字段中的信息，如果为空，则搜集源科目信息
            boolean existMapping = false;

            // Goal keys come from a HashSet, so the order of rows saved within one grid row
            // follows set iteration, not column order.
            for (String fieldKey : actTableField) {
                if ("src_act".equals(fieldKey)) {
                    continue;
                }

                DynamicObject showGoalAct = showRow.getDynamicObject(fieldKey);

                if (showGoalAct == null) {
                    // 可能为空
                    continue;
                }
                
                DynamicObject saveRow = saveEntry.addNew();

                saveRow.set("seq", seq++);
                saveRow.set("srcact", showSrcAct);
                saveRow.set("srcact_id", showSrcAct.getLong("id"));
                saveRow.set("goalact", showGoalAct);
                saveRow.set("goalact_id", showGoalAct.getLong("id"));
                saveRow.set("rowindex", rowIndex);

                existMapping = true;
            }

            if (!existMapping) {
                DynamicObject saveRow = saveEntry.addNew();

                saveRow.set("seq", seq++);
                saveRow.set("srcact", showSrcAct);
                saveRow.set("srcact_id", showSrcAct.getLong("id"));
                saveRow.set("rowindex", rowIndex);
            }
        }

        long pkId = saveData.getLong("id");

        DynamicObject originData;

        // An id of 0 means the bill is not stored yet, so a new object of the form's type receives
        // the copy.
        if (pkId == 0) {
            originData = BusinessDataServiceHelper.newDynamicObject(formId);
        } else {
            originData = BusinessDataServiceHelper.loadSingle(pkId, formId);
        }

        copyDynamicObjectData(saveData, originData);

        Save save = (Save) args.getSource();
        // The Save's own option is reused, so a confirm variable set on the second pass is passed
        // to this save as well.
        OperateOption option = save.getOption();
        option = option == null ? OperateOption.create() : option;

        OperationResult result = OperationServiceHelper.executeOperate("save", formId,
            new DynamicObject[]{originData}, option);

        if (!result.isSuccess()) {
            if (result.isShowMessage()) {
                // 显示到前端
                this.getView().showOperationResult(result);
            }
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功！", "AccountMappingEditPlugin_17", "fi-bd-formplugin"));

            // 保存成功后，更新ID
            List<Object> pkIdList = result.getSuccessPkIds();

            // Only the first success id is written back, since exactly one object is saved; this
            // lets a later save load and update the stored bill.
            this.getModel().setValue("id", pkIdList.get(0));
            this.getView().setEnable(Boolean.FALSE, "number");
            this.getView().updateView("mappinginfoentry");
        }

    }

    /**
     * 从分录中加载值到动态网格信息
     */
    private void loadData() {
        // Rebuilds grid rows from the stored pairs. A TableValueSetter gets one column per mapped
        // key. The first stored row for each rowindex adds a grid row with its source and goal.
        // Later rows with the same rowindex write their goal into setter row rowindex - 1, which
        // is the right row only when rowindex values run 1, 2, 3 and so on in order, as the save
        // writes them from the grid seq.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Set<String> actFieldKeySet = getActTableFieldKeyFromModel();

        Map<Long, String> actFieldMap = getActTableFieldMapFromModel();

        // 动态创建行，这部分值只负责加载
        int maxIndex = -1;
        DynamicObjectCollection saveEntity = model.getEntryEntity("mappinginfoentry");

        for (DynamicObject saveRow : saveEntity) {
            int rowIndex = saveRow.getInt("rowindex");

            if (rowIndex > maxIndex) {
                maxIndex = rowIndex;
            }
        }

        model.beginInit();

        TableValueSetter vs = new TableValueSetter();

        // Each mapped key gets a fixed slot in rowVal, so values can be placed by key whatever
        // order the set yields.
        int fieldColIndex = 0;

        Map<String, Integer> fieldKeyMap = new HashMap<>(16);

        for (String actFieldKey : actFieldKeySet) {
            vs.addField(actFieldKey);
            fieldKeyMap.put(actFieldKey, fieldColIndex++);
        }

        Set<Integer> indexSet = new HashSet<>();

        for (DynamicObject saveRow : saveEntity) {
            int rowIndex = saveRow.getInt("rowindex");

            Object[] rowVal = new Object[actFieldKeySet.size()];

            DynamicObject srcAct = saveRow.getDynamicObject("srcact");

            if (srcAct != null) {
                long srcActId = srcAct.getLong("id");
                rowVal[fieldKeyMap.get("src_act")] = srcActId;
            }

            DynamicObject goalAct = saveRow.getDynamicObject("goalact");

            if (goalAct != null) {
                // The column for a goal is found through its account table, so a pair whose table
                // is no longer mapped has no key to place it under.
                String goalActKey = actFieldMap.get(goalAct.getLong("accounttable_id"));
                long goalActId = goalAct.getLong("id");
                rowVal[fieldKeyMap.get(goalActKey)] = goalActId;
            }

            if (indexSet.contains(rowIndex) && goalAct != null) {
                // 当前行已经存在、则直接往动态字段中添加目标科目
                String goalActKey = actFieldMap.get(goalAct.getLong("accounttable_id"));
                vs.set(goalActKey, goalAct.getLong("id"), rowIndex - 1);
                continue;
            }


            vs.addRow(rowVal);
            indexSet.add(rowIndex);
        }

        // All rows are created in one batch inside the init block, as loadSrcAct also does.
        model.batchCreateNewEntryRow("mappingshowentry", vs);
        model.endInit();
    }

    /*
     * 作用：
     *   执行自动对照：根据编码来自动匹配目标科目
     */
    private void actAutoMapping() {
        // For each row with a source account and each goal column, looks for an account with the
        // same number as the source in that column's table. The account must be enabled, a leaf,
        // the current version, and visible to the create org. When found, its id is written to the
        // cell. In "false" mode, cells that already hold an account are skipped. When no match
        // exists, the cell keeps its value in either mode. Example: source 1001 and table X
        // holding leaf 1001 sets goal_act0 to that account.
        DynamicObjectCollection showEntry = this.getModel().getEntryEntity("mappingshowentry");

        List<AccountFieldInfo> actFieldList = this.getActFieldFromModel();

        String isMappingAll = getPageCache().get(CACHE_AUTO_MAPPING_ALL);

        for (DynamicObject showRow : showEntry) {
            // 根据行值，查询科目，将所有的科目表遍历，取到第一个
            DynamicObject showSrcAct = showRow.getDynamicObject("src_act");

            if (showSrcAct == null) {
                continue;
            }

            String srcActNumber = showSrcAct.getString("number");

            Long createOrgId = (Long) this.getModel().getValue("createorg_id");

            for (AccountFieldInfo actField : actFieldList) {
                String fieldKey = actField.getFieldKey();

                if ("src_act".equals(fieldKey)) {
                    continue;
                }

                DynamicObject goalAct = showRow.getDynamicObject(fieldKey);

                // CACHE_AUTO_MAPPING_ALL is always set by confirmCallBack before this runs; any
                // value other than "false" looks up every goal cell.
                if (FLAG_FALSE.equals(isMappingAll) && goalAct != null) {
                    continue;
                }
                // 获取目标字段对应的科目表ID
                Long goalActTableId = getActTableIdByFieldKey(actFieldList, fieldKey);

                QFilter actTableFilter = new QFilter("accounttable", "=", goalActTableId);
                QFilter actNumberFilter = new QFilter("number", "=", srcActNumber);
                QFilter enableFilter = new QFilter("enable", "=", "1");
                QFilter isLeafFilter = new QFilter("isleaf", "=", "1");
                QFilter enddateFilter = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
                // 配置科目启用组织数据权限
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", createOrgId);
                boolean exists = QueryServiceHelper.exists("bd_accountview", new QFilter[] {actTableFilter, actNumberFilter,
                    enableFilter, isLeafFilter, enddateFilter, baseDataFilter});

                if (exists) {
                    // The existence check and the lookup both use the enddate filter, so only the
                    // account version ending at AccountVersionUtil.getEndDate is taken.
                    goalAct = QueryServiceHelper.queryOne("bd_accountview", "id", new QFilter[] {actTableFilter, actNumberFilter, enableFilter,
                            isLeafFilter, enddateFilter, baseDataFilter});

                    long goalActId = goalAct.getLong("id");

                    // The row's seq is 1-based, so seq - 1 is the model row index used by
                    // setValue.
                    int seq = showRow.getInt("seq");

                    getModel().setValue(fieldKey, goalActId, seq - 1);
                }
            }
        }
    }

    /*
     * 作用：
     *   装载数据后，根据行对照情况判断每行的是否完全对照
     */
    private void updateIsMappingAfterLoadData() {
        // Recomputes the full-mapping flag for every grid row, using each row's position as its
        // index.
        DynamicObjectCollection showEntry = this.getModel().getEntryEntity("mappingshowentry");

        for (int i = 0; i < showEntry.size(); i++) {
            updateIsMapping(i);
        }
    }

    /**
     * Writes the yes string only when there is a source table, a source account and at least one
     * goal column, and every goal column holds an account with the same number as the source. Any
     * empty or differing goal cell writes the no string. Example: source 1001 with goals 1001 and
     * 1002 gives no. Goal columns are found from the grid's server-side items, which drawGrid
     * fills.
     */
    private void updateIsMapping(int rowIndex) {
        Object srcActTable = this.getModel().getValue("srcacttable");

        if (srcActTable == null) {
            // 源科目表为空
            this.getModel().setValue("ismapping", ResManager.loadKDString("否", "AccountMappingEditPlugin_18", "fi-bd-formplugin"), rowIndex);
            return;
        }

        DynamicObject srcAct = (DynamicObject) this.getModel().getValue("src_act", rowIndex);

        if (srcAct == null) {
            this.getModel().setValue("ismapping", ResManager.loadKDString("否", "AccountMappingEditPlugin_18", "fi-bd-formplugin"), rowIndex);
            return;
        }

        // 遍历目标字段、根据编码对比目标字段中的编码
        String srcActNumber = srcAct.getString("number");

        // 获取目标科目字段列表
        EntryGrid showEntry = this.getView().getControl("mappingshowentry");

        List<Control> items = showEntry.getItems();

        boolean hasGoalAct = false;

        for (Control item : items) {
            String fieldKey = item.getKey();

            // Only keys with the goal prefix are checked, so the sequence, source and "ismapping"
            // controls are ignored.
            if (fieldKey != null && fieldKey.startsWith("goal_act")) {
                hasGoalAct = true;
                DynamicObject goalAct = (DynamicObject) this.getModel().getValue(fieldKey, rowIndex);

                if (goalAct == null) {
                    this.getModel().setValue("ismapping", ResManager.loadKDString("否", "AccountMappingEditPlugin_18", "fi-bd-formplugin"),
                        rowIndex);
                    return;
                }

                String goalActNumber = goalAct.getString("number");

                if (!goalActNumber.equals(srcActNumber)) {
                    this.getModel().setValue("ismapping", ResManager.loadKDString("否", "AccountMappingEditPlugin_18", "fi-bd-formplugin"),
                        rowIndex);
                    return;
                }
            }
        }

        // With no goal column at all, a row is not counted as fully mapped.
        if (hasGoalAct) {
            this.getModel().setValue("ismapping", ResManager.loadKDString("是", "AccountMappingEditPlugin_19", "fi-bd-formplugin"), rowIndex);
        } else {
            this.getModel().setValue("ismapping", ResManager.loadKDString("否", "AccountMappingEditPlugin_18", "fi-bd-formplugin"), rowIndex);
        }
    }

    /**
     * Clears the grid, then fills it with one row per enabled leaf account of the current version
     * in the source table that is visible to the create org, sorted by number. When there is no
     * source table or no such account, the grid is left empty.
     */
    private void loadSrcAct() {
        this.getModel().deleteEntryData("mappingshowentry");

        // 获取源科目表信息，如果源科目表不为空，加载对应的科目信息
        DynamicObject srcActTable = (DynamicObject) this.getModel().getValue("srcacttable");

        if (srcActTable == null) {
            return;
        }

        QFilter actTableFilter = new QFilter("accounttable", "=", srcActTable.getPkValue());
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter isLeafFilter = new QFilter("isleaf", "=", "1");
        QFilter endDateFilter = new QFilter("enddate", "=", AccountVersionUtil.getEndDate());
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", (Long) getModel().getValue("createorg_id"));

        DynamicObject[] accountArr = BusinessDataServiceHelper.load("bd_accountview", "id", new QFilter[] {actTableFilter, enableFilter, isLeafFilter,
            baseDataFilter, endDateFilter}, "number");

        if (accountArr.length == 0) {
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("mappingshowentry");

        model.beginInit();

        TableValueSetter vs = new TableValueSetter();
        vs.addField("src_act");

        for (DynamicObject dyn : accountArr) {
            Object pkValue = dyn.getPkValue();
            vs.addRow(new Object[] {pkValue});
        }

        model.batchCreateNewEntryRow("mappingshowentry", vs);
        model.endInit();

        // The rows were created in init mode, so the whole view is refreshed to show them.
        this.getView().updateView();
    }

    /**
     * Opens the "bd_assgrepcompare" form as a modal, passing the source table id, the goal table
     * ids, the create org as a string and the list of rows to compare. The source table must be
     * set, which checkMappingData ensures before this is called.
     */
    private void showAssgrepCompare() {
        String formId = "bd_assgrepcompare";
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.getOpenStyle().setShowType(ShowType.Modal);

        DynamicObject srcActTable = (DynamicObject) this.getModel().getValue("srcacttable");
        param.setCustomParam("srcActTableId", srcActTable.getLong("id"));
        param.setCustomParam("goalActTableId", getGoalActTableIdList());
        param.setCustomParam("orgId", this.getModel().getValue("createorg_id").toString());
        param.setCustomParam("assgrepCompareInfo", buildAssgrepCompareInfo());
        this.getView().showForm(param);
    }

    /**
     * Builds the rows for the dimension comparison form. A grid row is skipped when compareAssgrep
     * finds its dimensions consistent. Otherwise each filled goal cell adds one entry, and a row
     * whose goal cells are all empty adds a single entry with a null goal. Example: two goal
     * tables, both cells empty, gives one null entry; one cell filled gives one entry.
     */
    private List<AssgrepCompareInfo> buildAssgrepCompareInfo() {
        List<AssgrepCompareInfo> compareInfoList = new ArrayList<>();

        DynamicObjectCollection showEntry = this.getModel()
            .getEntryEntity("mappingshowentry");

        Set<String> fieldKeySet = getActTableFieldKeyFromModel();

        for (DynamicObject showRow : showEntry) {

            int seq = showRow.getInt("seq");

            // 同一行的源科目与目标科目核算维度一致，则不比较
            if (compareAssgrep(seq - 1)) {
                continue;
            }

            DynamicObject srcAct = showRow.getDynamicObject("src_act");
            long srcActTableId = srcAct.getLong("accounttable_id");
            long srcActId = srcAct.getLong("id");
            List<Long> srcAssgrepIdList = getAssgrepIdList(srcAct);

            int emptyGoalAct = 0;

            for (String fieldKey : fieldKeySet) {
                if ("src_act".equals(fieldKey)) {
                    continue;
                }

                DynamicObject goalAct = showRow.getDynamicObject(fieldKey);
                if (goalAct == null) {
                    emptyGoalAct++;
                    continue;
                }

                long goalActTableId = goalAct.getLong("accounttable_id");
                long goalActId = goalAct.getLong("id");
                List<Long> goalAssgrepIdList = getAssgrepIdList(goalAct);
                AssgrepCompareInfo compareInfo = new AssgrepCompareInfo(srcActTableId, srcActId, srcAssgrepIdList,
                    goalActTableId, goalActId, goalAssgrepIdList, seq);

                compareInfoList.add(compareInfo);
            }

            // All goal cells are empty when the empty count equals the number of goal tables,
            // which holds while the mapping entry matches the header.
            if (this.getGoalActTableIdList().size() == emptyGoalAct) {
                AssgrepCompareInfo compareInfo = new AssgrepCompareInfo(srcActTableId, srcActId, srcAssgrepIdList,
                    null, null, null, seq);
                compareInfoList.add(compareInfo);
            }
        }

        return compareInfoList;
    }

    /**
     * Returns true when every goal account's dimension ids, taken from "asstactitem" in
     * "checkitementry", are a subset of the source's. A goal with no dimensions passes only if the
     * source also has none, and an empty goal cell fails. Example: source {1,2} with goal {1} is
     * true; source {1} with goal {1,2} is false; source {1} with goal {} is false.
     */
    private boolean compareAssgrep(int rowIndex) {
        DynamicObject srcAct = (DynamicObject) this.getModel().getValue("src_act" , rowIndex);

        DynamicObjectCollection srcCheckItemEntry = srcAct.getDynamicObjectCollection("checkitementry");

        Set<Long> srcAssgrepIdSet = new HashSet<>();

        for (DynamicObject item : srcCheckItemEntry) {
            DynamicObject assgrep = item.getDynamicObject("asstactitem");
            if (assgrep != null) {
                srcAssgrepIdSet.add(assgrep.getLong("id"));
            }
        }

        Set<String> fieldKeySet = getActTableFieldKeyFromModel();

        for (String fieldKey : fieldKeySet) {
            // "ismapping" is skipped along with the source key, so only account columns are
            // compared.
            if ("src_act".equals(fieldKey) || "ismapping".equals(fieldKey)) {
                continue;
            }

            DynamicObject goalAct = (DynamicObject) this.getModel().getValue(fieldKey, rowIndex);
            if (goalAct == null) {
                return false;
            }

            DynamicObjectCollection goalCheckItemEntry = goalAct.getDynamicObjectCollection("checkitementry");

            if (goalCheckItemEntry.isEmpty() && !srcAssgrepIdSet.isEmpty()) {
                return false;
            }

            for (DynamicObject item : goalCheckItemEntry) {
                DynamicObject assgrep = item.getDynamicObject("asstactitem");
                long assgrepId = assgrep.getLong("id");
                if (!srcAssgrepIdSet.contains(assgrepId)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns the account's dimension ids in entry order, skipping rows with no dimension object.
     */
    private List<Long> getAssgrepIdList(DynamicObject account) {
        DynamicObjectCollection checkItemEntry = account.getDynamicObjectCollection("checkitementry");
        List<Long> assgrepIdList = new ArrayList<>();
        for (DynamicObject item : checkItemEntry) {
            DynamicObject assgrep = item.getDynamicObject("asstactitem");
            if (assgrep != null) {
                long assgrepId = assgrep.getLong("id");
                assgrepIdList.add(assgrepId);
            }
        }

        return assgrepIdList;
    }

    /**
     * Lists the goal table ids in goalacttable row order, which is the same order used to number
     * the goal_act keys.
     */
    private List<Long> getGoalActTableIdList() {
        List<Long> idList = new ArrayList<>();

        DynamicObjectCollection goalActTables = (DynamicObjectCollection) this.getModel().getValue("goalacttable");

        for (DynamicObject goalActTable : goalActTables) {
            DynamicObject accountTable = goalActTable.getDynamicObject("fbasedataid");
            long id = accountTable.getLong("id");
            idList.add(id);
        }

        return idList;
    }
}
