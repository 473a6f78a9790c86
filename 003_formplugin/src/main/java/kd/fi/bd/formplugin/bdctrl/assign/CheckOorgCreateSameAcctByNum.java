package kd.fi.bd.formplugin.bdctrl.assign;

import kd.bos.dataentity.resource.ResManager;

/**
 * Fifth assign step: when the target org already uses another account (another master) with the
 * number of an account to assign, mostly one it created itself, the account is not assigned to
 * that org and a message names the clash.
 */
public class CheckOorgCreateSameAcctByNum extends AbstractAccountAssign {

    @Override
    protected boolean process(AccountAssignEvent accountAssignEvent) {
        OrgSingleAssignCtx ctx = accountAssignEvent.getAccountAssigner().getCtx();
        Long orgId = ctx.getUseOrgid();
        for (OrgAcctParent oap : ctx.getOapopMap().values()) {
            if (oap.isNeedDeal() && oap.isUsed()) {
                oap.setNeedDeal(false);
                oap.getFailedOorgIds().add(orgId);
                ctx.getAssignCtx().getAcctCheckErrMsg().add(String.format(
                        ResManager.loadKDString("组织%1$s已存在编码为%2$s的科目，不能分配。", "CheckOorgCreateSameAcctByNum_0",
                                "fi-bd-formplugin", new Object[0]),
                        CheckOpAcctVersioned.getOrgName(ctx, orgId), oap.getAcctNum()));
            }
        }
        return true;
    }
}
