/*
 * One row of an account operation log. The organization, account and operation type are fixed at
 * construction, while the success flag, message, account number and name are filled in afterwards.
 * The row is Serializable, and the explicit serialVersionUID keeps serialized rows compatible as
 * long as the fields stay compatible.
 */
package kd.fi.bd.consts;

import java.io.Serializable;

/**
 * 科目操作日志的一行：某组织下某科目的一次操作及其结果
 */
public class OperationLogEntry implements Serializable {

    private static final long serialVersionUID = 7218460133357010931L;

    private final long orgId;
    private final long accountId;
    private final AccountOperationType operationType;
    /**
     * This is a Boolean rather than a boolean, so null can mean that no result has been set yet.
     * Callers that unbox getSuccess() must handle null.
     */
    private Boolean success;
    private String log;
    private String number;
    private String accountName;

    public OperationLogEntry(long orgId, long accountId, AccountOperationType operationType, Boolean success) {
        this.orgId = orgId;
        this.accountId = accountId;
        this.operationType = operationType;
        this.success = success;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getAccountId() {
        return accountId;
    }

    public AccountOperationType getOperationType() {
        return operationType;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    @Override
    public String toString() {
        // The output leaves out accountName, so two entries that differ only in name print the
        // same.
        return "OperationLogEntry{orgId=" + orgId + ", accountId=" + accountId + ", operationType=" + operationType
                + ", success=" + success + ", number=" + number + ", log=" + log + '}';
    }
}
