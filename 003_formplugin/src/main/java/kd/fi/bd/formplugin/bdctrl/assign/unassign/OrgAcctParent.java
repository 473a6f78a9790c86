/*
 * Holds the unassign state of one account in one organization. It carries the account's number,
 * name and master id, its org, creating org and account table, and the ids of related version,
 * use-registration and exc records as sets. It also holds the pAcctNum and pAcctName of a failed
 * pop, the control strategy, two flags, and a map from version account id to end date. It is a
 * mutable bean: the set getters return the live sets, so callers add ids to them directly.
 */
package kd.fi.bd.formplugin.bdctrl.assign.unassign;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 组织科目父
 *
 */
public class OrgAcctParent implements Cloneable, Serializable {
    private static final long serialVersionUID = 228356168451126924L;

    /**
     * 被弹出的科目是否被使用，true 不允许取消弹出
     */
    private boolean isVerison;
    /**
     * 是否失败
     */
    private boolean failedAssign;

    /**
     * 组织
     */
    private Long orgId;
    private String acctNum;
    private String acctName;
    private Long acctMasterId;

    private Long acctTableId;

    private Long createOrgId;

    /**
     * 科目版本数据ID
     * 并不是所有的科目都有版本科目
     * 没有科目版本数据
     */
    private Set<Long> versionIds = new HashSet<>(10);

    /**
     * 科目使用登记数据ID
     */
    private Set<Long> useregIds = new HashSet<>(10);

    /**
     * 科目用户数据ID
     */
    private Set<Long> excIds = new HashSet<>(10);

    /**
     * 弹出数据失败的编码
     */
    private String pAcctNum;

    /**
     * 弹出数据失败的名称
     */
    private String pAcctName;

    /**
     * 控制策略
     */
    private String ctrlstrategy;

    /**
     * 版本的科目与对应版本的截止日期的映射关系
     */
    private Map<Long, Date> versionAcctIDEndDateMap = new HashMap<>(10);

    /**
     * Object's shallow copy, so a clone shares the versionIds, useregIds and excIds sets and
     * versionAcctIDEndDateMap with its original; adding an id through either object shows in both.
     * Implementing Cloneable keeps super.clone from throwing.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean isVerison() {
        return isVerison;
    }

    public void setVerison(boolean verison) {
        isVerison = verison;
    }

    public boolean isFailedAssign() {
        return failedAssign;
    }

    public void setFailedAssign(boolean failedAssign) {
        this.failedAssign = failedAssign;
    }

    public Set<Long> getVersionIds() {
        return versionIds;
    }

    /**
     * Replaces the whole set rather than merging, so ids added earlier through the getter are lost
     * unless the new set contains them.
     */
    public void setVersionIds(Set<Long> versionIds) {
        this.versionIds = versionIds;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAcctNum() {
        return acctNum;
    }

    public void setAcctNum(String acctNum) {
        this.acctNum = acctNum;
    }

    public String getAcctName() {
        return acctName;
    }

    public void setAcctName(String acctName) {
        this.acctName = acctName;
    }

    public Long getAcctMasterId() {
        return acctMasterId;
    }

    public void setAcctMasterId(Long acctMasterId) {
        this.acctMasterId = acctMasterId;
    }

    public Long getAcctTableId() {
        return acctTableId;
    }

    public void setAcctTableId(Long acctTableId) {
        this.acctTableId = acctTableId;
    }

    public String getpAcctNum() {
        return pAcctNum;
    }

    public void setpAcctNum(String pAcctNum) {
        this.pAcctNum = pAcctNum;
    }

    public void setCtrlstrategy(String ctrlstrategy) {
        this.ctrlstrategy = ctrlstrategy;
    }

    public String getCtrlstrategy() {
        return ctrlstrategy;
    }

    public String getpAcctName() {
        return pAcctName;
    }

    public void setpAcctName(String pAcctName) {
        this.pAcctName = pAcctName;
    }

    public Set<Long> getUseregIds() {
        return useregIds;
    }

    public void setUseregIds(Set<Long> useregIds) {
        this.useregIds = useregIds;
    }

    public Set<Long> getExcIds() {
        return excIds;
    }

    public void setExcIds(Set<Long> excIds) {
        this.excIds = excIds;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    /**
     * No setter exists; this map is created with the object and filled through this getter, so the
     * same instance is kept for the object's life.
     */
    public Map<Long, Date> getVersionAcctIDEndDateMap() {
        return versionAcctIDEndDateMap;
    }

    @Override
    public String toString() {
        // Leaves out the two flags, the id sets and the end-date map, so two instances can print
        // alike while differing in those.
        return "OrgAcctParent{" +
                "orgId=" + orgId +
                ", acctNum='" + acctNum + '\'' +
                ", acctName='" + acctName + '\'' +
                ", acctMasterId=" + acctMasterId +
                ", acctTableId=" + acctTableId +
                ", pAcctNum='" + pAcctNum + '\'' +
                ", pAcctName='" + pAcctName + '\'' +
                ", ctrlstrategy='" + ctrlstrategy + '\'' +
                '}';
    }
}
