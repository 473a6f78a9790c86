package kd.fi.bd.formplugin.bdctrl.assign;

import kd.bos.dataentity.resource.ResManager;

/**
 * Fourth assign step, on the parent account (the "op" account) each account to assign hangs under
 * in the org. The org must have that parent, either using it already or getting it in this run;
 * otherwise the account is not assigned to the org and a message says so. When the org uses a
 * parent account that it created or versioned itself, the account is to be versioned into the
 * org under that parent rather than registered.
 */
public class CheckOpAcctVersioned extends AbstractAccountAssign {

    @Override
    protected boolean process(AccountAssignEvent accountAssignEvent) {
        OrgSingleAssignCtx ctx = accountAssignEvent.getAccountAssigner().getCtx();
        Long orgId = ctx.getUseOrgid();
        for (OrgAcctParent oap : ctx.getOapopMap().values()) {
            if (!oap.isNeedDeal() || oap.getpAcctNum() == null) {
                continue;
            }
            OrgAcctParent parent = ctx.getOapopMap().get(oap.getpAcctNum());
            if (parent == null || parent.getAcctId() == null) {
                oap.setNeedDeal(false);
                oap.getFailedOorgIds().add(orgId);
                ctx.getAssignCtx().getAcctCheckErrMsg().add(String.format(
                        ResManager.loadKDString("组织%1$s没有上级科目%2$s，不能分配科目%3$s。", "CheckOpAcctVersioned_0",
                                "fi-bd-formplugin", new Object[0]),
                        getOrgName(ctx, orgId), oap.getpAcctNum(), oap.getAcctNum()));
                continue;
            }
            oap.setNeedVerison(parent.isUsed() && orgId.equals(parent.getCreateOrgId()));
        }
        return true;
    }

    static String getOrgName(OrgSingleAssignCtx ctx, Long orgId) {
        String orgName = ctx.getAssignCtx().getOrgNameMap().get(orgId);
        return orgName == null ? String.valueOf(orgId) : orgName;
    }
}
