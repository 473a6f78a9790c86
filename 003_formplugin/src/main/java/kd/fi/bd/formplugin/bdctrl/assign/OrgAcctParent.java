package kd.fi.bd.formplugin.bdctrl.assign;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * One account number in one target org of an assign run: the unassign record of the same name
 * (org, number, table, create org, parent number, use-registration and exclusion ids) plus what
 * the assign chain decides: the account and parent account the org gets, whether the org already
 * uses an account with this number, whether it must be handled and versioned, and the orgs where it
 * failed.
 */
public class OrgAcctParent extends kd.fi.bd.formplugin.bdctrl.assign.unassign.OrgAcctParent {

    private static final long serialVersionUID = -3524183146207711046L;

    private Long acctId;

    private Long pAcctId;

    /** the org already uses an account with this number */
    private boolean used;

    private boolean needDeal;

    private boolean needVerison;

    private final Collection<Long> failedOorgIds = new LinkedHashSet<>(2);

    public Long getAcctId() {
        return acctId;
    }

    public void setAcctId(Long acctId) {
        this.acctId = acctId;
    }

    public Long getpAcctId() {
        return pAcctId;
    }

    public void setpAcctId(Long pAcctId) {
        this.pAcctId = pAcctId;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public boolean isNeedDeal() {
        return needDeal;
    }

    public void setNeedDeal(boolean needDeal) {
        this.needDeal = needDeal;
    }

    public boolean isNeedVerison() {
        return needVerison;
    }

    public void setNeedVerison(boolean needVerison) {
        this.needVerison = needVerison;
    }

    public Collection<Long> getFailedOorgIds() {
        return failedOorgIds;
    }

    @Override
    public String toString() {
        return super.toString() + "{acctId=" + acctId + ", pAcctId=" + pAcctId + ", createOrgId=" + getCreateOrgId()
                + ", used=" + used + ", needDeal=" + needDeal + ", needVerison=" + needVerison + '}';
    }
}
