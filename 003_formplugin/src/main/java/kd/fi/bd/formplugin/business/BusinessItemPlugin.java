/*
 * Edits one item in a tree of records whose dot-separated number names its parent, together with
 * two entries. The parameter entry holds parameter and value rows, and the bill type entry holds
 * one row per enabled "er_billtype" record with a "setrelate" tick. On bind, fillBillTypeEntry
 * loads both entries from the "bd_busitemrelparam" and "bd_businessitembill" records. On save,
 * beforeDoOperation stores both entries in the page cache as JSON, and after a successful save
 * afterDoOperation deletes the old relation records, writes new ones and updates the "relbilltype"
 * text. The page cache keys "flag" and "saveChange" record whether anything was edited, and
 * beforeClosed uses them to decide whether to ask before closing.
 */
package kd.fi.bd.formplugin.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 费用项目类型插件
 */
public class BusinessItemPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by whenNumberChanged, to record how many records matched the parent number.
     */
    private static final Log log = LogFactory.getLog(BusinessItemPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // Both toolbars route to itemClick, which acts only on the "editbilltype" item.
        this.addItemClickListeners("tbmain", "advcontoolbarap2");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("editbilltype", "paramentry");
        BasedataEdit biztype = this.getControl("paramnumber");
        // beforeF7Select then runs before the parameter lookup opens, so the lookup can hide
        // parameters already used in other rows.
        biztype.addBeforeF7SelectListener(this);
    }

    /**
     * 若有父节点, 编码默认以父节点编码开头
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        if (parent != null) {
            // With a parent numbered "01", the new number starts as "01.", so the user types only
            // the child's own segment.
            this.getModel().setValue("number", parent.get("number") + ".");
        }
    }

    /**
     * 数据绑定前,编辑时父字段禁用
     */
    public void beforeBindData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT.equals(status)) {
            // In edit mode the parent can no longer be picked directly. It can still change
            // through whenNumberChanged when the number is edited.
            this.getView().setEnable(false, "parent");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            Boolean isPersonalizeData = (Boolean) customParams.get("isPersonalizeData");
            // The same custom parameter makes afterDoOperation skip writing the relation records,
            // so in this mode both entries are shown read-only.
            if (isPersonalizeData != null && isPersonalizeData) {
                this.getView().setEnable(false, "paramentry", "billtypeentry");
                this.getView().setVisible(false, "addentryparam");
                this.getView().setVisible(false, "delentryparam");
            }
        }

        // Rebuilds both entries from stored relation records on every bind, discarding whatever
        // rows the model held.
        this.fillBillTypeEntry();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT.equals(status)) {
            // Put after fillBillTypeEntry, so change events raised while filling cannot remove it.
            // propertyChanged removes "flag" on the first real edit, and beforeClosed treats its
            // presence as "nothing to confirm".
            this.getPageCache().put("flag", "1");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Matches the CloseCallBack id set in openEditBillType, so this runs when the bill type
        // list tab is closed.
        if ("er_billtype".equalsIgnoreCase(actionId)) {
            // The ticks and parameter rows are captured first, because fillBillTypeEntry reloads
            // both entries from stored records and would drop any unsaved edits.
            List<Object> relatedBillTypePks = this.getRelatedBillTypePks();
            List<Object[]> params = new ArrayList<>();
            for (DynamicObject param : this.getModel().getEntryEntity("paramentry")) {
                params.add(new Object[] {param.get("paramnumber"), param.get("paramvalue")});
            }
            this.fillBillTypeEntry();
            IDataModel model = this.getModel();
            // Init mode keeps the restore steps below from firing propertyChanged. Otherwise the
            // duplicate check for "paramnumber" and the recompute of "relbilltype" would run once
            // per restored row.
            model.beginInit();
            model.deleteEntryData("paramentry");
            for (Object[] param : params) {
                int rowIndex = model.createNewEntryRow("paramentry");
                model.setValue("paramnumber", param[0], rowIndex);
                model.setValue("paramvalue", param[1], rowIndex);
            }
            DynamicObjectCollection billTypeEntry = model.getEntryEntity("billtypeentry");
            for (int i = 0; i < billTypeEntry.size(); i++) {
                Object billTypePk = billTypeEntry.get(i).getDynamicObject("billtype").getPkValue();
                // Ticks are matched by bill type pk, not by row. A type ticked before keeps its
                // tick even if its row moved, and a type newly added in the list comes back
                // unticked.
                model.setValue("setrelate", relatedBillTypePks.contains(billTypePk), i);
            }
            model.endInit();
            // Values set in init mode are not pushed to the client on their own, so both entries
            // are refreshed explicitly.
            this.getView().updateView("paramentry");
            this.getView().updateView("billtypeentry");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every property change marks the model dirty, which beforeClosed later reads.
        this.getModel().setDataChanged(true);

        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(opStatus)) {
            // For a new record, "saveChange" records that the user changed something. beforeClosed
            // uses it to tell real edits from defaults filled in on creation.
            this.getPageCache().put("saveChange", "1");
        } else if (OperationStatus.EDIT.equals(opStatus)) {
            // Removing "flag" means the next close in edit mode shows the unsaved-changes
            // confirmation.
            this.getPageCache().remove("flag");
        }

        DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData changeData = e.getChangeSet()[0];
        // The previous number is passed on so whenNumberChanged can restore it when no parent
        // matches.
        Object oldValue = changeData.getOldValue();

        if ("number".equalsIgnoreCase(propName)) {
            this.whenNumberChanged(model, oldValue);
        }
        // 父节点改变
        else if ("parent".equalsIgnoreCase(propName)) {
            DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
            if (parent != null) {
                String number = parent.getString("number") + ".";
                if (number != null) {
                    this.getModel().setValue("number", number);
                    // For a parent "01.02" the number becomes "01.02." and the level becomes 2,
                    // because split drops the trailing empty segment.
                    this.getModel().setValue("level", number.split("\\.").length);
                }
            }
        }
        // 关联的单据类型发生变化
        else if ("setrelate".equalsIgnoreCase(propName)) {
            // The "relbilltype" text is recomputed from the ticks on the form each time one
            // changes, before anything is saved.
            List<Object> relBillTypes = this.getRelatedBillTypePks();

            StringBuilder relBillTypeName = new StringBuilder();
            // 关联的单据类型
            Map<Object, DynamicObject> billTypes = BusinessDataServiceHelper.loadFromCache("er_billtype", "name",
                    new QFilter[] {new QFilter("id", "in", relBillTypes)});
            // When the load returns no records, "relbilltype" keeps its previous text.
            if (billTypes != null && billTypes.size() > 0) {
                List<String> billTypeNames =
                    billTypes.values().stream().map(v -> v.getString("name")).collect(Collectors.toList());
                for (String str : billTypeNames) {
                    // Names "A" and "B" give "A;B;", in the order the map yields them. The saved
                    // text from updateRelBillType has no trailing semicolon.
                    relBillTypeName.append(str).append(';');
                }
                this.getModel().setValue("relbilltype", relBillTypeName.toString());
            }
        }

        // 参数编码改变,与其他重复
        else if ("paramnumber".equalsIgnoreCase(propName)) {
            // The change set's row index says which parameter row was edited.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObjectCollection dc = this.getModel().getEntryEntity("paramentry");
            DynamicObject d = dc.get(rowIndex);

            Object paramNumber = this.getModel().getValue("paramnumber", rowIndex);
            int flag = -1;
            if (paramNumber == null) {
                // A cleared parameter needs no duplicate check.
                return;
            }

            // Only rows above the edited row are compared. beforeF7Select separately hides
            // parameters used elsewhere.
            for (int i = rowIndex - 1; i >= 0; i--) {
                if (paramNumber.equals(this.getModel().getValue("paramnumber", i))) {
                    flag = i;
                }
            }

            if (flag != -1) {
                this.getView().showTipNotification(ResManager.loadKDString("参数编码已存在", "BusinessItemPlugin_0",
                    "fi-bd-formplugin", new Object[0]));
                // The row just edited is removed, not the earlier one. For example, with row 0 =
                // P1 and row 1 = P2, picking P1 in row 2 deletes row 2.
                this.getModel().deleteEntryRow("paramentry", rowIndex);
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = evt.getItemKey();
        // Only the "editbilltype" item does anything here; other toolbar items fall through.
        if ("editbilltype".equalsIgnoreCase(key)) {
            this.openEditBillType();
        }
    }

    /**
     * 保存前, 缓存参数值以及关联的单据类型
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only the Save operation takes a snapshot. It is taken here because afterDoOperation runs
        // after the save and needs what the user entered.
        if (args.getSource() instanceof Save) {
            // 缓存参数值
            DynamicObjectCollection paramEntry = this.getModel().getEntryEntity("paramentry");
            List<Map<String, Object>> relatedParams = new ArrayList<>(paramEntry.size());
            if (CollectionUtils.isNotEmpty(paramEntry)) {
                for (DynamicObject param : paramEntry) {
                    Long paramId = param.getLong("paramnumber.id");
                    String paramValue = param.getString("paramvalue");
                    // Rows with no parameter picked, where the id is null or 0, are left out of
                    // the snapshot.
                    if (paramId != null && !paramId.equals(0L)) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("paramId", paramId);
                        map.put("paramValue", paramValue);
                        relatedParams.add(map);
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(relatedParams)) {
                // The page cache stores strings, so the list is kept as JSON. The key is removed
                // when there is nothing to store, so afterDoOperation cannot reuse a snapshot from
                // an earlier save.
                this.getPageCache().put("relatedParams", SerializationUtils.toJsonString(relatedParams));
            } else {
                this.getPageCache().remove("relatedParams");
            }

            // 缓存关联的单据类型
            List<Object> relatedBillTypePks = this.getRelatedBillTypePks();

            if (CollectionUtils.isNotEmpty(relatedBillTypePks)) {
                // Same JSON-or-remove rule as for parameters. An empty tick list makes
                // afterDoOperation remove all bill type relations.
                this.getPageCache().put("relatedBillTypePks", SerializationUtils.toJsonString(relatedBillTypePks));
            } else {
                this.getPageCache().remove("relatedBillTypePks");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Read during afterDoOperation. The relation records below are keyed by this pk.
        Object busItemPk = this.getModel().getDataEntity().getPkValue();

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        if ("save".equals(operateKey)) {
            Boolean result = afterDoOperationEventArgs.getOperationResult().isSuccess();

            if (result) {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                if (customParams != null) {
                    Boolean isPersonalizeData = (Boolean) customParams.get("isPersonalizeData");
                    // Relations are written only when custom params exist and the personalize flag
                    // is absent or false. With no custom params at all, nothing below runs.
                    if (isPersonalizeData == null || !isPersonalizeData) {
                        // 保存参数信息
                        List<Map<String, Object>> relatedParams = Collections.emptyList();
                        String relatedParamsStr = this.getPageCache().get("relatedParams");
                        if (StringUtils.isNotBlank(relatedParamsStr)) {
                            relatedParams = SerializationUtils.fromJsonString(relatedParamsStr, List.class);
                        }

                        // Delete-then-insert: all stored parameter rows for this item are removed
                        // first, so rows the user deleted do not survive.
                        this.deleteRelationParam(new Object[] {busItemPk});

                        int len = relatedParams == null ? 0 : relatedParams.size();
                        if (len > 0) {
                            // Inserted only when the snapshot had rows. An empty snapshot leaves
                            // the item with no parameter relations.
                            this.saveRelationParam(new Object[] {busItemPk}, relatedParams);
                        }

                        // 保存绑定的单据类型
                        List<Object> relatedBillTypePks = Collections.emptyList();
                        String relatedBillTypePksStr = this.getPageCache().get("relatedBillTypePks");
                        if (StringUtils.isNotBlank(relatedBillTypePksStr)) {
                            relatedBillTypePks = SerializationUtils.fromJsonString(relatedBillTypePksStr, List.class);
                        }

                        // Replaces the item's bill type relations the same way. saveRelation
                        // writes nothing for an empty array.
                        this.deleteRelation(new Object[] {busItemPk});
                        this.saveRelation(new Object[] {busItemPk}, relatedBillTypePks.toArray());

                        // 更新绑定单据类型
                        this.updateRelBillType(new Object[] {busItemPk}, relatedBillTypePks.toArray());

                        // 提示保存成功
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "BusinessItemPlugin_1",
                            "fi-bd-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 更新关联的单据类型 
     */
    private void updateRelBillType(Object[] busItemPks, Object[] billTypePks) {
        // Stays empty when no bill types are passed, which clears the stored text.
        String relBillType = "";
        DynamicObject[] busItems = BusinessDataServiceHelper.load("bd_businessitem", "id,relbilltype",
            new QFilter[] {new QFilter("id", "in", busItemPks)});

        // Names are only looked up when there is at least one pk to filter on.
        if (billTypePks.length > 0) {
            Map<Object, DynamicObject> billTypes = BusinessDataServiceHelper.loadFromCache("er_billtype", "name",
                new QFilter[] {new QFilter("id", "in", billTypePks)});
            List<String> billTypeNames =
                billTypes.values().stream().map(v -> v.getString("name")).collect(Collectors.toList());
            // Names "A" and "B" give "A;B", in the order the cached map yields them.
            relBillType = String.join(";", billTypeNames);
        }

        for (DynamicObject busItem : busItems) {
            busItem.set("relbilltype", relBillType);
        }
        // Updates the loaded records in place; no new item records are created here.
        SaveServiceHelper.update(busItems);
    }

    /**
     * 获取界面当前关联的单据类型
     */
    private List<Object> getRelatedBillTypePks() {
        DynamicObjectCollection billTypeEntry = this.getModel().getEntryEntity("billtypeentry");
        List<Object> curRelatedbillTypePks = new ArrayList<>();
        billTypeEntry.forEach(billType -> {
            // Collects the pks of ticked rows in entry order. beforeDoOperation, closedCallBack
            // and propertyChanged all rely on this as the on-screen state.
            if (billType.getBoolean("setrelate")) {
                curRelatedbillTypePks.add(billType.getDynamicObject("billtype").getPkValue());
            }
        });
        return curRelatedbillTypePks;
    }

    /**
     * 关联的单据类型
     */
    private void fillBillTypeEntry() {

        /* 参数处理 */

        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // A pk of 0 means the record has not been saved yet. The pk then decides whose stored
        // relations prefill the entries.
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        if (Long.valueOf(0).equals(pkValue)) {
            if (this.copyData(this.getView())) {
                BaseShowParameter formShowParameter = ((BaseShowParameter) this.getView().getFormShowParameter());
                // For a copy, the pk from the show parameter is used, so the new record starts
                // with the source record's parameters and bill types.
                pkValue = formShowParameter.getPkId();
                if (parent != null) {
                    // A copy also gets its number reset to the parent prefix, as in
                    // afterCreateNewData.
                    this.getModel().setValue("number", parent.get("number") + ".");
                }
            } else {
                if (parent != null) {
                    // A new child without copy inherits its parent's parameters and bill types.
                    // With no parent, the pk stays 0.
                    pkValue = parent.getPkValue();
                }
            }
        }

        DynamicObject[] relatedParam = BusinessDataServiceHelper.load("bd_busitemrelparam", "paramid.id,value",
                new QFilter[] {new QFilter("businessitem.id", "=", pkValue)});

        // The parameter entry is cleared and rebuilt one row per stored relation. These set calls
        // run outside init mode.
        this.getModel().deleteEntryData("paramentry");
        for (DynamicObject param : relatedParam) {
            int rowIndex = this.getModel().createNewEntryRow("paramentry");
            this.getModel().setValue("paramnumber", param.get("paramid"), rowIndex);
            this.getModel().setValue("paramvalue", param.get("value"), rowIndex);
        }

        /* 单据类型处理 */

        DynamicObject[] allBillTypes = BusinessDataServiceHelper.load("er_billtype",
            "id", new QFilter("enable", "=", Boolean.TRUE).toArray());

        // Only the pks of the related types are needed, to decide which rows start ticked.
        DynamicObject[] relatedBillType =
            BusinessDataServiceHelper.load("bd_businessitembill", "billtype.id",
                new QFilter[] {new QFilter("businessitem.id", "=", pkValue)});
        Set<Object> relatedBillTypePks =
            Stream.of(relatedBillType).map(v -> v.getDynamicObject("billtype").getPkValue()).collect(Collectors.toSet());

        this.getModel().deleteEntryData("billtypeentry");

        IDataModel model = this.getModel();

        List<Object> seletePk = new ArrayList<>(10);
        List<Object> unSeletePk = new ArrayList<>(10);

        // Splits enabled types into related and unrelated lists, each kept in load order.
        for (DynamicObject billType : allBillTypes) {
            if (relatedBillTypePks.contains(billType.getPkValue())) {
                seletePk.add(billType.getPkValue());
            } else {
                unSeletePk.add(billType.getPkValue());
            }
        }

        int select_len = seletePk.size();

        // Related types come first. With enabled A, B, C where only B is related, the rows are B
        // (ticked), A, C.
        seletePk.addAll(unSeletePk);

        // Init mode keeps the "setrelate" ticks below from firing the "relbilltype" recompute in
        // propertyChanged.
        model.beginInit();
        // One row per enabled type, which matches the size of the merged pk list.
        this.getModel().batchCreateNewEntryRow("billtypeentry", allBillTypes.length);
        for (int j = 0; j < seletePk.size(); j++) {
            this.getModel().setValue("billtype", seletePk.get(j), j);
            if (j < select_len) {
                // Only the first select_len rows, the related types, are ticked; the rest keep the
                // default unticked value.
                this.getModel().setValue("setrelate", true, j);
            }
        }
        model.endInit();

        // Needed because values set in init mode are not sent to the client until the view is
        // refreshed.
        this.getView().updateView("billtypeentry");
    }

    /**
     * 判断是否复制新增
     */
    private boolean copyData(IFormView view) {
        BaseShowParameter formShowParameter = ((BaseShowParameter) this.getView().getFormShowParameter());
        Object iscopy = formShowParameter.getCustomParam("iscopy");
        // Only a Boolean true counts as a copy; any other value, including a missing one, returns
        // false.
        return Boolean.TRUE.equals(iscopy);
    }

    /**
     * 打开编辑单据类型列表界面
     */
    private void openEditBillType() {
        // Opens the bill type list in a new main tab, not as a lookup and with no filter. The
        // close callback triggers the entry refresh in closedCallBack.
        FormShowParameter formShowParameter = new ListShowParameter();
        ((ListShowParameter) formShowParameter).setBillFormId("er_billtype");
        ((ListShowParameter) formShowParameter).setFormId("bos_list");
        ((ListShowParameter) formShowParameter).setLookUp(false);
        ((ListShowParameter) formShowParameter).setListFilterParameter(null);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setCaption(ResManager.loadKDString("费用单据类型列表", "BusinessItemPlugin_2",
            "fi-bd-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_billtype"));
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 页面关闭前: 编辑态有未保存的更改时确认是否直接退出
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 数据是否发生了改变
        boolean dataChanged = this.getModel().getDataChanged();
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        String status = this.getModel().getValue("status").toString();
        // Applies only to records whose "status" value equals BillStatus.C's text and which the
        // model marks dirty.
        if (OperationStatus.EDIT.equals(opStatus) && BillStatus.C.toString().equals(status) && this.getModel().getDataChanged()) {
            String flag = this.getPageCache().get("flag");
            // "flag" is present when no edit happened since bind, or after the user confirmed
            // exit. Clearing the dirty mark lets the close go ahead without this prompt.
            if (flag != null && "1".equals(flag)) {
                this.getModel().setDataChanged(false);
            } else {
                ConfirmCallBackListener exitConfirm = new ConfirmCallBackListener("exit");
                this.getView().showConfirm(
                        ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "BusinessItemPlugin_3",
                                "fi-bd-formplugin", new Object[0]), MessageBoxOptions.YesNo, exitConfirm);
                // The close is cancelled while the question is open. Answering Yes in
                // confirmCallBack sets "flag" and closes again, which passes the check above.
                e.setCancel(true);
            }
        } else if (OperationStatus.ADDNEW.equals(opStatus) && BillStatus.C.toString().equals(status)
                && this.getModel().getDataChanged()) {
            String saveChange = this.getPageCache().get("saveChange");
            // In add mode, if no change was recorded in "saveChange", the dirty mark is cleared
            // and the close proceeds.
            if (saveChange == null || !"1".equals(saveChange)) {
                this.getModel().setDataChanged(false);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("exit".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Set before close so the repeated beforeClosed call clears the dirty mark instead
                // of asking again.
                this.getPageCache().put("flag", "1");
                this.getView().close();
            }
        } else if ("saveExit".equals(callBackId)) {
            // Removing "saveChange" makes the add-mode branch of beforeClosed clear the dirty mark
            // on the close that follows.
            this.getPageCache().remove("saveChange");
            this.getView().close();
        }
    }

    /**
     * 保存费用项目和单据类型的关联关系
     */
    private void saveRelation(Object[] busItemPks, Object[] billTypePks) {

        // Writes one record per item-and-type pair, so 1 item with 3 types gives 3 records, all
        // saved in one batch. Each is created by the current request's org, enabled, with status
        // A.
        if (billTypePks.length > 0) {
            List<DynamicObject> relationColl = new ArrayList<>();
            for (Object busItemPk : busItemPks) {
                for (Object billTypePK : billTypePks) {
                    DynamicObject busItemBill = BusinessDataServiceHelper.newDynamicObject("bd_businessitembill");
                    busItemBill.set("businessitem", busItemPk);
                    busItemBill.set("billtype", billTypePK);
                    busItemBill.set("createOrg", RequestContext.get().getOrgId());
                    busItemBill.set("enable", 1);
                    busItemBill.set("status", BillStatus.A.toString());
                    relationColl.add(busItemBill);
                }
            }
            SaveServiceHelper.save(relationColl.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 保存参数和费用项目的关联关系
     */
    private void saveRelationParam(Object[] busItemPks, List<Map<String, Object>> relatedParams) {

        // One record per item-and-parameter pair, copying the pk and value from the JSON snapshot
        // maps, saved in one batch.
        if (CollectionUtils.isNotEmpty(relatedParams)) {
            List<DynamicObject> relationColl = new ArrayList<>();
            for (Object busItemPk : busItemPks) {
                for (Map<String, Object> paramMap : relatedParams) {
                    DynamicObject busItemParam = BusinessDataServiceHelper.newDynamicObject("bd_busitemrelparam");
                    busItemParam.set("businessitem", busItemPk);
                    busItemParam.set("paramid", paramMap.get("paramId"));
                    busItemParam.set("value", paramMap.get("paramValue"));
                    relationColl.add(busItemParam);
                }
            }
            SaveServiceHelper.save(relationColl.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 删除费用项目和单据类型关联关系
     */
    private void deleteRelation(Object[] busItemPks) {
        // Removes every bill type relation whose item pk is in the list, before saveRelation
        // writes the current set.
        DeleteServiceHelper.delete("bd_businessitembill",
                new QFilter[] {new QFilter("businessitem.id", "in", busItemPks)});
    }

    /**
     * 删除参数和费用项目的关联关系
     */
    private void deleteRelationParam(Object[] busItemPks) {
        // Removes every parameter relation for the listed items, before saveRelationParam writes
        // the current set.
        DeleteServiceHelper.delete("bd_busitemrelparam",
                new QFilter[] {new QFilter("businessitem.id", "in", busItemPks)});
    }

    /**
     * 当编码改变时, 动态显示父节点
     */
    private void whenNumberChanged(IDataModel model, Object oldValue) {
        // Works on the number after the change; the old value is only needed to undo it.
        String number = model.getValue("number").toString();
        if (StringUtils.isBlank(number)) {
            return;
        }

        // -1 means "leave the parent field alone", and null means "top level, clear the parent".
        // Level defaults to 1.
        Long parentId = -1L;
        int level = 1;

        if (!number.contains(".")) { // 顶级节点
            parentId = null;
        } else {
            // The parent number is everything before the last dot, so "01.02.03" looks for
            // "01.02".
            String parentNumber = number.substring(0, number.lastIndexOf('.'));
            DynamicObject[] businessItem = BusinessDataServiceHelper.load("bd_businessitem", "id",
                new QFilter[] {QFilter.of("number=?", parentNumber)});
            // 验证是否有父节点
            if (businessItem == null || businessItem.length < 1) {
                // The old number is restored in init mode, so this change does not run
                // whenNumberChanged again.
                model.beginInit();
                model.setValue("number", oldValue);
                model.endInit();
                this.getView().updateView("number");
                this.getView().showErrorNotification(ResManager.loadKDString("父节点不存在, 请重新设置",
                    "BusinessItemPlugin_4", "fi-bd-formplugin", new Object[0]));
                return;
            }
            // 有一个父节点
            else if (businessItem.length == 1) {
                log.info("有一个父节点为:" + SerializationUtils.toJsonString(businessItem[0]));

                // 设置父节点
                parentId = (Long) businessItem[0].getPkValue();
                // "01.02.03" gives level 3. When several records match, parentId stays -1 and the
                // level written below is 1.
                level = number.split("\\.").length;
            }
            // 父节点不唯一
            else {
                log.error("有多个父节点:" + SerializationUtils.toJsonString(businessItem));
            }
        }

        // The parent is set in init mode because the "parent" branch of propertyChanged would
        // otherwise overwrite the typed number with the parent's number plus ".".
        if (!Long.valueOf(-1).equals(parentId)) {
            model.beginInit();
            model.setValue("parent", parentId);
            model.endInit();
            this.getView().updateView("parent");
        }
        // 设置层级
        this.getModel().setValue("level", level);
    }

    /**
     * 增加参数编码的过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
        // One parameter per row, so the lookup allows a single choice.
        showParam.setMultiSelect(false);

        int openRow = e.getRow();

        DynamicObjectCollection paramSelect = this.getModel().getEntryEntity("paramentry");
        int len = paramSelect.size();
        if (len > 0) {
            List<Object> selected = new ArrayList<>(10);
            for (int j = 0; j < len; j++) {
                if (paramSelect.get(j) == null || paramSelect.get(j).get("paramnumber") == null) {
                    continue;
                }
                Object pkId = ((DynamicObject) paramSelect.get(j).get("paramnumber")).getPkValue();
                // The row being edited shows its own parameter preselected, and the other rows'
                // parameters are excluded. With row 0 = P1 and row 1 = P2, opening row 1
                // preselects P2 and filters out P1.
                if (openRow == j) {
                    showParam.setSelectedRow(pkId);
                } else {
                    selected.add(pkId);
                }
            }
            QFilter filter = new QFilter("id", "not in", selected);
            // The filter is set only when the entry has rows. If no other row has a parameter, the
            // list passed to "not in" is empty.
            showParam.getListFilterParameter().setFilter(filter);
        }
    }

}
