package kd.fi.bd.formplugin.bdctrl.assign;

import java.util.Objects;

/**
 * Third assign step: an account the org already uses (the same master as the account it would be
 * assigned, whether assigned before or versioned in the org since) is not assigned again.
 */
public class RemoveAlreadyAssignAcctId extends AbstractAccountAssign {

    @Override
    protected boolean process(AccountAssignEvent accountAssignEvent) {
        OrgSingleAssignCtx ctx = accountAssignEvent.getAccountAssigner().getCtx();
        OrgSingleAssignCtx pCtx = accountAssignEvent.getAccountAssigner().getpCtx();
        for (OrgAcctParent oap : ctx.getOapopMap().values()) {
            if (!oap.isNeedDeal() || !oap.isUsed()) {
                continue;
            }
            OrgAcctParent poap = pCtx == null ? null : pCtx.getOapopMap().get(oap.getAcctNum());
            if (poap == null || Objects.equals(poap.getAcctMasterId(), oap.getAcctMasterId())) {
                oap.setNeedDeal(false);
            }
        }
        return true;
    }
}
