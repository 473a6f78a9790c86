/*
 * Edit plugin of the account table mapping bill, driving an AccountTableRefEditManager that holds
 * the view and model. Loading sorts the old accounts and fills the old and new assist-group info
 * and descriptions. Property changes reload accounts or per-row assist data, or roll the value
 * back when the mapping is enabled or vouchers fix it. The toolbar item runs auto mapping, and
 * clicking the description opens a modal setting dialog whose returned values are written into the
 * current row's assist sub-rows.
 */
package kd.fi.bd.formplugin.accounttableref;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 科目表版本化对照关系（bd_accounttableref）编辑界面插件：选择源科目表后载入其科目（按长编码排序），选择目标科目表后按目标表校正新科目，
 * 点击"自动对照"为未对照的源科目按编码（及全名）填入目标科目；显示新旧科目的核算维度及新科目新增维度的辅助组，点击辅助组描述设置其值；
 * 已启用的对照关系不可修改源科目表与启用日期，已有凭证使用的目标科目表与新科目不可修改
 */
public class AccountTableRefEdit extends AbstractBillPlugIn {

    private static final String AUTO_MAPPING = "bar_automapping";
    private static final String ASSGRP_DESC = "assgrpdesc";
    private static final String ASSGRP_SETTING = "bd_accountref_assgrpsetting";

    /**
     * Created lazily on first use, since the view and model are needed to build it; every handler
     * goes through getManager.
     */
    private AccountTableRefEditManager manager;

    private AccountTableRefEditManager getManager() {
        if (manager == null) {
            manager = new AccountTableRefEditManager(getView(), getModel());
        }
        return manager;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(ASSGRP_DESC);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        getManager().sortOldAccounts();
        getManager().loadAllOldAssgrpInfo();
        getManager().loadAllNewAssgrpInfo();
        getManager().loadAllAssgrpDesc();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Values written back by rollBackValue are not handled again.
        if (!getManager().getPropertyChanged()) {
            return;
        }
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so one change is handled per event.
        ChangeData change = e.getChangeSet()[0];
        if ("oldacttable".equals(name) || "enabledate".equals(name)) {
            // When the mapping is enabled, the old table and enable date are fixed: the old value
            // is written back and nothing reloads.
            if (getManager().isEnable()) {
                getManager().rollBackValue(name, change.getOldValue());
                return;
            }
            getManager().loadOldAccounts();
            getManager().sortOldAccounts();
            getManager().loadAllOldAssgrpInfo();
            // A new enable date also reloads the new accounts; a new old table does not.
            if ("enabledate".equals(name)) {
                getManager().loadNewAcccounts();
            }
        } else if ("newacttable".equals(name)) {
            // The check gets the previous table; when vouchers fix it, the change is undone.
            if (!getManager().getNewTabModifyEnable((DynamicObject) change.getOldValue())) {
                getManager().rollBackValue(name, change.getOldValue());
                return;
            }
            getManager().loadNewAcccounts();
            getManager().loadAllNewAssgrpInfo();
        } else if ("newaccount".equals(name)) {
            int row = change.getRowIndex();
            // The voucher check on a new account runs only when getCheckVoucher is on, and the old
            // value is rolled back at the same row.
            if (getManager().getCheckVoucher() && !getManager().getNewAccountModifyEnable((DynamicObject) change.getOldValue())) {
                getManager().rollBackValue(name, change.getOldValue(), row);
                return;
            }
            // Per-row updates run in this order: mapping flag, new assist info, assist sub-rows,
            // then the description.
            getManager().updateIsMapping(row);
            getManager().loadNewAssgrpInfo(row);
            getManager().updateAssgrpSubEntry(row);
            getManager().updateAssgrpDesc(row);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (AUTO_MAPPING.equals(evt.getItemKey())) {
            getManager().autoMapping(false);
            // rows left without a new account raise no change event
            for (int i = 0; i < getModel().getEntryRowCount("mappingentry"); i++) {
                getManager().updateIsMapping(i);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!ASSGRP_DESC.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        // [assist type, must input, value] per sub-row of the current row
        List<Object[]> params = new ArrayList<>();
        // The dialog works on the entry row that is current when the description is clicked;
        // closedCallBack reads the current row again to write back.
        int row = getModel().getEntryCurrentRowIndex("mappingentry");
        for (DynamicObject assgrp : getManager().getEntryRowEntity(row).getDynamicObjectCollection("assgrpentry")) {
            params.add(new Object[] {assgrp.getLong("assisttype_id"), assgrp.getBoolean("mustinput"), assgrp.get("value")});
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ASSGRP_SETTING);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("params", params);
        // The action id is the form id, which closedCallBack checks to pick out this dialog.
        parameter.setCloseCallBack(new CloseCallBack(this, ASSGRP_SETTING));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // the dialog returns the values by assist type id on OK only
        if (!ASSGRP_SETTING.equals(e.getActionId()) || !(e.getReturnData() instanceof Map)) {
            return;
        }
        Map<?, ?> values = (Map<?, ?>) e.getReturnData();
        int row = getModel().getEntryCurrentRowIndex("mappingentry");
        for (DynamicObject assgrp : getManager().getEntryRowEntity(row).getDynamicObjectCollection("assgrpentry")) {
            // Values are looked up by the Long assist type id; a missing value is stored as an
            // empty string.
            Object value = values.get(assgrp.getLong("assisttype_id"));
            assgrp.set("value", value == null ? "" : String.valueOf(value));
        }
        // The description is rebuilt from the values just set.
        getManager().updateAssgrpDesc(row);
    }
}
