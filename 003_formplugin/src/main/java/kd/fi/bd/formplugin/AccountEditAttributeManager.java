/*
 * Works out which attribute fields of the account edit form must be locked, based on the accounts
 * below the one being edited. It reads two groups of accounts through AccountEditView: the same
 * account in subordinate organisations, and the direct child accounts in the same chart of
 * accounts. Every account adds its locked field names to one shared set. The view disables that
 * set once, after all accounts have been checked.
 */
package kd.fi.bd.formplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 科目属性字段启用禁用
 */
public class AccountEditAttributeManager {

    protected AccountEditAttributeManager() {
    }

    private static final String[] BOOLEAN_ATTRIBUTE_FIELDS_1 = {"ismanual", "isallowca"};
    private static final String[] BOOLEAN_ATTRIBUTE_FIELDS_2 = {"acnotice", "ischangecurrency", "isjournal"};

    /**
     * Both groups of accounts feed the same set, so the locks are a union. A field locked by any
     * one account stays locked, and a name added twice counts once. With no subordinate accounts
     * in either group, the set stays empty and nothing is disabled.
     */
    protected void enableManageBySubOrgOrSubAccount(AccountEditView accountEditView) {
        Set<String> fieldDisabledSet = new HashSet<>();

        // 编辑科目时，根据当前操作组织下级组织科目信息进行启用、禁用属性
        DynamicObject[] allDirectSubordinateOrgAccounts = accountEditView.getAllSubordinateOrgAccounts();
        for (DynamicObject account : allDirectSubordinateOrgAccounts) {
            enableHandel(account, fieldDisabledSet);
        }
        // 编辑科目时，根据当前操作组织当前会计科目表下级科目信息进行启用、禁用属性
        DynamicObject[] allDirectSubordinateAccounts = accountEditView.getAllDirectSubordinateAccounts();
        for (DynamicObject account : allDirectSubordinateAccounts) {
            enableHandel(account, fieldDisabledSet);
        }
        // Skips the view call when no account asked for a lock, so fields keep their current
        // enabled state.
        if (!fieldDisabledSet.isEmpty()) {
            accountEditView.getAccountEditView().setEnable(Boolean.FALSE, fieldDisabledSet.toArray(new String[0]));
        }
    }

    /**
     * Only adds field names to the set and never removes them. A rule met by one account cannot be
     * undone by another. For example, if one child has acctcurrency "allcurrency", both currency
     * radios stay locked even if another child has "descurrency".
     */
    private void enableHandel(DynamicObject accountDynObj, Set<String> fieldDisabledSet) {
        // 以下字段已勾选时不可修改
        for (String field : BOOLEAN_ATTRIBUTE_FIELDS_1) {
            if (accountDynObj.getBoolean(field)) {
                fieldDisabledSet.add(field);
            }
        }
        // 借贷方向为“无控制”时不可修改
        String dcControl = accountDynObj.getString("accrualdirection");
        if ("nocontrol".equals(dcControl)) {
            fieldDisabledSet.add("accrualdirection");
        }
        // 科目未勾选数量时，数量、计量单位和计量单位组不可修改
        if (!accountDynObj.getBoolean("isqty")) {
            fieldDisabledSet.add("isqty");
            fieldDisabledSet.add("measureunit");
            fieldDisabledSet.add("measureunitgroup");
        }
        // 以下字段未勾选时不可修改
        for (String field : BOOLEAN_ATTRIBUTE_FIELDS_2) {
            if (!accountDynObj.getBoolean(field)) {
                fieldDisabledSet.add(field);
            }
        }
        // 科目选择“所有币别”或“指定币别”时，相应的币别选项不可选
        String currencyType = accountDynObj.getString("acctcurrency");
        if ("allcurrency".equals(currencyType)) {
            fieldDisabledSet.add("nocurrencyradio");
            fieldDisabledSet.add("descurrencyradio");
        } else if ("descurrency".equals(currencyType)) {
            fieldDisabledSet.add("nocurrencyradio");
        }
    }
}
