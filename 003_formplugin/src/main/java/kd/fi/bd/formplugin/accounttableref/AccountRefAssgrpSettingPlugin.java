/*
 * Drives a popup that edits a list of dimension settings. Rows arrive as JSON in the "params"
 * custom parameter, and each row holds an assist type, a must-input flag and a value. The entry
 * field basevalue is pointed at a different entity for each row: getEntityType does this on a
 * cloned entity type for the current row, and setEntryData does it for each loaded row before
 * setting that row's value. On the OK button the rows are checked, and a map from assist-type id
 * to value is returned to the parent view, which is then closed. A page-cache flag lets
 * rollBackValue restore a cleared basevalue without re-entering beforePropertyChanged.
 */
package kd.fi.bd.formplugin.accounttableref;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;

/**
 * @Description:科目表核算维度设置弹窗
 */
public class AccountRefAssgrpSettingPlugin extends AbstractFormPlugin implements ClickListener {

    private static final Log logger = LogFactory.getLog(AccountRefAssgrpSettingPlugin.class);
    // 序号
    private static final String SEQ = "seq";
    // 是否必录
    private static final String MUSTINPUT = "mustinput";
    // 基础数据的值
    private static final String BASEVALUE_ID = "basevalue_id";
    // 文本值
    private static final String TEXTVALUE = "textvalue";
    // 文本属性
    private static final String TEXT_PROP = "3";
    // 确定按钮
    private static final String BTN_OK = "btnok";
    private static final String VALUESOURCE_NUMBER = "valuesource.number";
    // 辅助资料实体
    private static final String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";
    /**
     * Value type whose basevalue refers to the entity named in the assist type's
     * valuesource.number; other non-text types fall back to bos_assistantdata_detail.
     */
    private static final String BASEDATA_PROP = "1";
    private static final String VALUE_TYPE = "valuetype";
    private static final String ASSIST_TYPE = "assisttype";
    private static final String ENTRYE_NTITY = "entryentity";
    private static final String BASE_VALUE = "basevalue";
    private static final String PARAMS = "params";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Without a params entry, the entry grid keeps whatever the new model created.
        if ((null == customParams) || customParams.isEmpty() || (null == customParams.get(PARAMS))) {
            return;
        }
        List<Object[]> params;
        try {
            // Each array is read by position in setEntryData as [assist type, must-input flag,
            // value]; a parse failure is logged and rethrown as a system-error business exception.
            params = JSONUtils.cast(customParams.get(PARAMS).toString(), List.class, Object[].class);
        } catch (IOException exp) {
            logger.error(exp.getMessage(), exp);
            throw new KDBizException(exp, BosErrorCode.systemError);
        }
        setEntryData(params);
    }

    private void setEntryData(List<Object[]> params) {
        if ((null == params) || params.isEmpty()) {
            return;
        }
        IDataModel model = getModel();
        // 先清空现有数据
        model.deleteEntryData(ENTRYE_NTITY);
        int index = 0;
        // Rows are created in one batch, so rows[index] is the model row for the params element at
        // the same position; index must advance on every path, including the skip below, to keep
        // that pairing.
        int[] rows = model.batchCreateNewEntryRow(ENTRYE_NTITY, params.size());
        for (Object[] param : params) {
            model.setValue(ASSIST_TYPE, param[0], rows[index]);
            // The assist type is read back from the model rather than taken from param[0], so this
            // is the resolved object; if it did not resolve, the row keeps only what setValue left
            // and gets no flag or value.
            DynamicObject assistType = (DynamicObject)model.getValue(ASSIST_TYPE, rows[index]);
            if (null == assistType) {
                index++;
                continue;
            }
            model.setValue(MUSTINPUT, param[1], rows[index]);
            String valuetype = assistType.getString(VALUE_TYPE);
            if (TEXT_PROP.equals(valuetype)) {
                model.setValue(TEXTVALUE, param[2], rows[index]);
            } else {
                // 动态刷新基础信息类型
                dynamicRefreshBaseDataProp(this.getModel().getDataEntityType(), rows[index]);
                model.setValue(BASE_VALUE, param[2], rows[index]);
            }
            index++;
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType entitytype = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // Retargeting is applied to a copy, and the original entity type is left unchanged.
            newMainType = (MainEntityType)entitytype.clone();
        } catch (CloneNotSupportedException exp) {
            logger.error(exp.getMessage(), exp);
            // 系統異常，請聯繫管理員處理
            throw new KDBizException(exp, BosErrorCode.systemError);
        }
        // Only the current entry row decides the target; with no current row (index below zero)
        // the copy is returned as it is.
        dynamicRefreshBaseDataProp(newMainType, this.getModel().getEntryCurrentRowIndex(ENTRYE_NTITY));
        e.setNewEntityType(newMainType);
    }

    /**
     * @description 动态刷新基础信息类型
     */
    private void dynamicRefreshBaseDataProp(MainEntityType newMainType, int entryRowIndex) {
        // Returns without change for a null type, a negative row, a row without an assist type, or
        // a text-valued type, since only non-text types use basevalue.
        if ((null == newMainType) || (entryRowIndex < 0)) {
            return;
        }
        IDataModel model = getModel();
        DynamicObject assistType = (DynamicObject)model.getValue(ASSIST_TYPE, entryRowIndex);
        if ((null == assistType) || TEXT_PROP.equals(assistType.getString(VALUE_TYPE))) {
            return;
        }

        // Example: valuetype "1" with valuesource.number X targets entity X; any other non-text
        // value type targets bos_assistantdata_detail.
        String baseEntityName =
            BASEDATA_PROP.equals(assistType.getString(VALUE_TYPE)) ? assistType.getString(VALUESOURCE_NUMBER)
                : BOS_ASSISTANTDATA_DETAIL;
        // 获取分录中的基础资料属性basevalue
        EntryProp entry = (EntryProp)newMainType.getProperty(ENTRYE_NTITY);
        // Both the base entity id and the complex type are set from the same name, so the
        // property's reference and its metadata agree.
        BasedataProp baseValueProp = (BasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty(BASE_VALUE);
        baseValueProp.setBaseEntityId(baseEntityName);// 设置基础资料动态属性的字段参照实体
        baseValueProp.setComplexType(EntityMetadataCache.getDataEntityType(baseEntityName));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);

        BasedataEdit basedataEdit = (BasedataEdit)this.getControl(BASE_VALUE);
        // getOrgId gives 0 when there is no parent view, and then no lookup filter listener is
        // registered.
        long orgId = this.getOrgId();
        if (orgId > 0L) {
            // 填充核算组别数据的过滤条件
            basedataEdit.addBeforeF7SelectListener(evt -> {
                // Before the lookup list opens, the base-data filter for that list's form and the
                // captured orgId is added to its filters; a null filter leaves the list
                // unfiltered.
                ListShowParameter list = (ListShowParameter)evt.getFormShowParameter();
                String billFormId = list.getBillFormId();

                // 进行过滤的过滤条件
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(billFormId, orgId);
                if (!Objects.isNull(baseDataFilter)) {
                    list.getListFilterParameter().getQFilters().add(baseDataFilter);
                }
            });
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (!(source instanceof Button)) {
            return;
        }
        Button button = (Button)source;
        // The button key is compared case-insensitively.
        if (BTN_OK.equalsIgnoreCase(button.getKey())) {
            checkAndReturnDataToParaent();
        }

    }

    private void checkAndReturnDataToParaent() {
        DynamicObjectCollection entries = getModel().getEntryEntity(ENTRYE_NTITY);
        // The map is keyed by assist-type id, so two rows with the same type keep only the later
        // value.
        Map<Long, Object> values = new HashMap<>(entries.size());
        for (DynamicObject row : entries) {
            // Rows without an assist type are skipped entirely, even when marked must-input.
            if ((null == row) || (null == row.getDynamicObject(ASSIST_TYPE))) {
                continue;
            }
            // 核算组别
            DynamicObject assistType = row.getDynamicObject(ASSIST_TYPE);
            // 核算值
            Object value;
            boolean valueNull;
            if (TEXT_PROP.equals(assistType.getString(VALUE_TYPE))) {
                value = row.getString(TEXTVALUE);
                valueNull = StringUtils.isBlank(value);
            } else {
                value = row.get(BASEVALUE_ID);
                // For base-data rows an id of 0 also counts as empty; for example, a basevalue_id
                // of 0 gives valueNull true.
                valueNull = StringUtils.isBlank(value) || "0".equals(String.valueOf(value));
            }
            // 必录校验，如果是必录，必须要获取值
            if (valueNull && row.getBoolean(MUSTINPUT)) {
                // The first must-input row without a value shows a tip naming its seq and returns,
                // so nothing is sent to the parent and the popup stays open.
                getView()
                    .showTipNotification(
                        String.format(ResManager.loadKDString("请填写第%s行核算维度值",
                            "AccountRefAssgrpSettingPlugin_0", "fi-bd-formplugin"), row.getString(SEQ)));

                return;
            }
            // Empty optional rows are left out of the map rather than mapped to null.
            if (!valueNull) {
                values.put(assistType.getLong("id"), value);
            }
        }
        getView().returnDataToParent(values);
        getView().close();
    }

    /**
     * 从父页面的IDataModel中获取使用组织的id
     */
    private long getOrgId() {
        // Only a positive id is treated as an organization by registerListener; 0 means none was
        // found.
        long orgId = 0L;
        //父页面View
        IFormView parentView = this.getView().getParentView();
        //非空判断
        if (!Objects.isNull(parentView)) {
            //父页面获取使用组织Id
            orgId = (Long)parentView.getModel().getValue("useorg_id");
        }
        return orgId;
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
        // 不触发
        if (getNonChange()) {
            return;
        }
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        // Clearing basevalue is undone by writing the old value back into the same row.
        if (BASE_VALUE.equals(propertyName) && (null == changeData.getNewValue())) {
            rollBackValue(BASE_VALUE, changeData.getOldValue(), changeData.getRowIndex());
            return;
        }
    }

    private void rollBackValue(String key, Object value, int rowIndex) {
        // The flag is set before setValue so that the nested property-change event returns early
        // in beforePropertyChanged, and it is reset once the view is updated.
        setNonChange(Boolean.TRUE);
        getModel().setValue(key, value, rowIndex);
        getView().updateView(key, rowIndex);
        setNonChange(Boolean.FALSE);
    }

    private void setNonChange(Boolean booleanVal) {
        // Stored as "true" or "false" under "non-changed"; getNonChange treats anything other than
        // "true", including a missing key, as false.
        getPageCache().put("non-changed", booleanVal.toString());
    }

    private boolean getNonChange() {
        return Boolean.TRUE.toString().equals(getPageCache().get("non-changed"));
    }
}
