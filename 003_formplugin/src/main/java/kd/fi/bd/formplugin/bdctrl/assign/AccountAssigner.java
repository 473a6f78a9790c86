package kd.fi.bd.formplugin.bdctrl.assign;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.accounttableref.AccountTableRefServiceExcutor;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;
import kd.fi.bd.accounttableref.ExcuteCommonResult;

/**
 * Runs the assign chain for one org. The parent context is the org the accounts are assigned from;
 * it is null while the parent's own context is being built. After the chain, the account
 * references prepared for accounts versioned into the org are switched from the old to the new
 * accounts.
 */
public class AccountAssigner {

    private static final Log log = LogFactory.getLog(AccountAssigner.class);

    private final OrgSingleAssignCtx ctx;

    private final OrgSingleAssignCtx pCtx;

    private IAccountAssign accountAssign;

    public AccountAssigner(OrgSingleAssignCtx ctx, OrgSingleAssignCtx pCtx) {
        this.ctx = ctx;
        this.pCtx = pCtx;
    }

    public void setAccountAssign(IAccountAssign accountAssign) {
        this.accountAssign = accountAssign;
    }

    public void assign() throws Exception {
        accountAssign.assign(new AccountAssignEvent(this));
        replaceAccountRefs(ctx.getRefServiceParamMap());
    }

    private void replaceAccountRefs(Map<String, AccountTableRefServiceParam> refServiceParamMap) {
        for (AccountTableRefServiceParam param : refServiceParamMap.values()) {
            if (param.getAccountTableRef().getAccountRef().getOldAndNewAccountRef().isEmpty()) {
                continue;
            }
            AccountTableRefServiceExcutor.ServiceExcuteResult result = AccountTableRefServiceExcutor.getInstance()
                    .excuteNonTxService(param.getOrgId(), param.getDate(), param.getAccountTableRef(), "enable");
            ExcuteCommonResult commonResult = result.getCommonResult();
            if (commonResult != null && !commonResult.isSuccess()) {
                for (String msg : commonResult.getMsgs()) {
                    log.error(msg);
                }
            }
        }
        refServiceParamMap.clear();
    }

    public OrgSingleAssignCtx getCtx() {
        return ctx;
    }

    public OrgSingleAssignCtx getpCtx() {
        return pCtx;
    }
}
