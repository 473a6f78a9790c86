package kd.fi.bd.formplugin.account.autoversion.check;

/**
 * Result of the check before a child account is added under a leaf parent: whether the add may go
 * ahead (true until a check fails), the message of the failed check, and whether the new leaf must
 * be assigned to the sub-orgs and saved as a versioned add.
 */
public class VersionBizCheckRst {

    private boolean success = true;

    private String msg;

    private boolean needAssign;

    private boolean versionAddLeaf;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isNeedAssign() {
        return needAssign;
    }

    public void setNeedAssign(boolean needAssign) {
        this.needAssign = needAssign;
    }

    public boolean isVersionAddLeaf() {
        return versionAddLeaf;
    }

    public void setVersionAddLeaf(boolean versionAddLeaf) {
        this.versionAddLeaf = versionAddLeaf;
    }
}
