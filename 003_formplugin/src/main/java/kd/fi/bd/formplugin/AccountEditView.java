/*
 * Wraps the account edit form's view, data model and page cache so other classes can read the
 * account being edited. The id, number, chart of accounts and organisation getters read the model
 * by field key. The two account-list methods combine the current use organisation, chart of
 * accounts and account number, and pass them to AccountVersionUtil to fetch related accounts.
 */
package kd.fi.bd.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bd.util.AccountVersionUtil;

/**
 * 【会计科目】用于从页面中获取上下文
 */
public class AccountEditView {

    private final IFormView accountEditView;
    private final IDataModel accountEditModel;
    private final IPageCache pageCache;

    protected AccountEditView(IFormView accountEditView, IDataModel accountEditModel, IPageCache pageCache) {
        this.accountEditView = accountEditView;
        this.accountEditModel = accountEditModel;
        this.pageCache = pageCache;
    }

    protected IFormView getAccountEditView() {
        return accountEditView;
    }

    protected IDataModel getAccountEditModel() {
        return accountEditModel;
    }

    protected IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * 获取当前正在维护的科目masterId
     */
    protected long getMasterId() {
        // The model value is cast to Long and unboxed, so these getters expect the field to hold a
        // Long.
        return (Long) getAccountEditModel().getValue("masterid");
    }

    /**
     * 获取当前正在维护的科目id
     */
    protected long getId() {
        return (Long) getAccountEditModel().getValue("id");
    }

    /**
     * 获取当前正在维护的科目的创建组织
     */
    protected long getCreateOrgId() {
        return (Long) getAccountEditModel().getValue("createorg_id");
    }

    /**
     * 获取当前正在维护的科目所属会计科目表
     */
    protected long getAccountTableId() {
        return (Long) getAccountEditModel().getValue("accounttable_id");
    }

    /**
     * 获取当前正在维护的科目编码
     */
    protected String getNumber() {
        return (String) getAccountEditModel().getValue("number");
    }

    /**
     * 获取当前正在维护的科目所属的科目使用组织
     */
    protected long getUserOrgId() {
        long useOrgId = (Long) getAccountEditModel().getValue("useorg_id");
        // A stored use organisation of 0 counts as not yet saved. The "org" custom parameter the
        // form was opened with is used instead. For example, a new account opened with org "100"
        // returns 100. If that parameter is blank too, 0 is returned.
        if (useOrgId == 0) {
            // 使用组织未保存时，取界面参数中的组织
            Object orgValue = getAccountEditView().getFormShowParameter().getCustomParam("org");
            if (StringUtils.isNotBlank(orgValue)) {
                return Long.parseLong(orgValue.toString());
            }
        }
        return useOrgId;
    }

    /**
     * 返回当前科目在本会计科目表中的所有直接下级科目
     */
    protected DynamicObject[] getAllDirectSubordinateAccounts() {
        // Uses the resolved organisation from getUserOrgId, so a new account still finds children
        // under the organisation it was opened for.
        return AccountVersionUtil.getAllDirectSubordinateAccounts(this.getUserOrgId(), this.getAccountTableId(), this.getNumber());
    }

    /**
     * 返回当前科目使用组织的下级组织中本会计科目表的科目
     */
    protected DynamicObject[] getAllSubordinateOrgAccounts() {
        return AccountVersionUtil.getAllSubordinateOrgAccounts(this.getUserOrgId(), this.getAccountTableId(), this.getNumber());
    }

}
