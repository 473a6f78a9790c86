/*
 * Collects one account operation in memory for the log entity bd_account_oplog. It holds the
 * organization, operation type, account table and target account ids, the other organizations it
 * touches, one entry per account result, and account snapshots from before and after the
 * operation. The operator id and the operation time are fixed at construction, and the time is the
 * moment the object is created. Callers fill the lists through the add methods or through the
 * getters, which return the live collections.
 */
package kd.fi.bd.consts;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 科目操作日志：一次操作（新增、版本化、删除、分配……）的组织、科目表、涉及的科目及每个科目的执行结果
 */
public class OperationLog {

    /**
     * 操作日志实体
     */
    public static final String ENTITY = "bd_account_oplog";

    private final long orgId;
    private AccountOperationType operationType;
    private long accountTableId;
    private Set<Long> accountIds;
    private Set<Long> orgIds = new HashSet<>(8);
    /**
     * Holds the results for each account. The list is final and has no setter, so entries are
     * added through getEntryEntity().
     */
    private final List<OperationLogEntry> entryEntity = new ArrayList<>(8);
    /**
     * Unlike newAccounts, this list can be replaced by setOldAccounts, and addOldAccount then adds
     * to whichever list is set at that time.
     */
    private List<DynamicObject> oldAccounts = new ArrayList<>(2);
    private final List<DynamicObject> newAccounts = new ArrayList<>(2);
    private String log;
    private final long operatorId;
    private final Date opTime;

    public OperationLog(long orgId, AccountOperationType operationType, long accountTableId, Set<Long> accountIds,
                        long operatorId) {
        this.orgId = orgId;
        this.operationType = operationType;
        this.accountTableId = accountTableId;
        // A null id set is replaced with an empty one, so getAccountIds does not start out null.
        // setAccountIds does not repeat this check, so null can still be set later.
        this.accountIds = accountIds == null ? new HashSet<>(8) : accountIds;
        this.operatorId = operatorId;
        this.opTime = new Date();
    }

    public long getOrgId() {
        return orgId;
    }

    public AccountOperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(AccountOperationType operationType) {
        this.operationType = operationType;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<OperationLogEntry> getEntryEntity() {
        return entryEntity;
    }

    public List<DynamicObject> getOldAccounts() {
        return oldAccounts;
    }

    public void setOldAccounts(List<DynamicObject> oldAccounts) {
        this.oldAccounts = oldAccounts;
    }

    /**
     * 操作前的科目；null 不记录
     */
    public void addOldAccount(DynamicObject account) {
        if (account != null) {
            oldAccounts.add(account);
        }
    }

    public List<DynamicObject> getNewAccounts() {
        return newAccounts;
    }

    /**
     * 操作后的科目；null 不记录
     */
    public void addNewAccount(DynamicObject account) {
        if (account != null) {
            newAccounts.add(account);
        }
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public Date getOpTime() {
        return opTime;
    }
}
