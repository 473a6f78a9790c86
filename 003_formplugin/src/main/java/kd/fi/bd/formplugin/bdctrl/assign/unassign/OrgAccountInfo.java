package kd.fi.bd.formplugin.bdctrl.assign.unassign;

import java.util.HashSet;
import java.util.Set;

/**
 * One account number assigned to one org in an unassign run: the account ids the org has
 * registered for it, whether it must stay (in use, referenced by a mapping, or a parent of such
 * an account) and the message that says why or why unassigning failed.
 */
public class OrgAccountInfo {

    private final Long orgId;

    private final String orgName;

    private final String number;

    private final Set<Long> accountIds = new HashSet<>(4);

    private boolean ref;

    private String msg;

    public OrgAccountInfo(Long orgId, String orgName, String number) {
        this.orgId = orgId;
        this.orgName = orgName;
        this.number = number;
    }

    public String getOrgName() {
        return orgName;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public boolean getRef() {
        return ref;
    }

    public void setRef(boolean ref) {
        this.ref = ref;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
