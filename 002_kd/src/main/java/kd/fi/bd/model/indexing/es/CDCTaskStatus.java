/*
 * Holds the stored run state of one CDC task: the org, period and task type it covers, when its
 * transaction was registered and last completed, the instance running it, and the high-water marks
 * of the last processed batch (max CDC id, max source record key, max source entry key). The key
 * and the status string go to BasePropModel, which holds them as id and status. The short
 * constructor makes a new status stamped with the current time and with zeroed marks. The long
 * constructor rebuilds a status with every field given, for example from stored values.
 */
package kd.fi.bd.model.indexing.es;

import java.util.Date;

import kd.fi.bd.indexing.constant.CDCStatusEnum;
import kd.fi.bd.model.common.BasePropModel;

/**
 * 标识一个CDC task的运行状态的实体类
 *
 */
public class CDCTaskStatus extends BasePropModel {

    private static final long serialVersionUID = -1752122131739862466L;
    /**
     * 企业Id
     */
    protected Long orgId;
    /**
     * 会计期间
     */
    protected Long periodId;
    /**
     * 任务类型
     */
    protected int taskType;
    /**
     * transaction 注册时间
     */
    protected Date transRegDt;
    /**
     * 完成时间
     */
    protected Date lastCompTime;
    /**
     * 任务实例Id
     */
    protected String instanceID;
    /**
     * 最后一批任务数据的中的最大CDC id
     */
    protected long last_cdc_id;
    /**
     * 最后一批任务数据的中的最大验证记录主键
     */
    protected long last_max_srcId;
    /**
     * 最后一批任务数据的中的最大验证记录分录主键
     */
    protected long last_max_srcEntryId;

    public CDCTaskStatus(long fid, int taskType, Long orgId, Long periodId, String instanceID) {
        // The status follows the instance id: null, empty or whitespace-only gives ENABLE, so "  "
        // trims to "" and gives ENABLE, while any other text gives PROCESSING.
        super(fid, (instanceID != null && !"".equals(instanceID.trim()) ? CDCStatusEnum.PROCESSING : CDCStatusEnum.ENABLE)
                .getStringValue());
        this.orgId = orgId;
        this.periodId = periodId;
        this.taskType = taskType;
        this.instanceID = instanceID;
        // Marks start at zero, so a new status carries no progress from an earlier batch.
        this.last_cdc_id = 0L;
        this.last_max_srcId = 0;
        this.last_max_srcEntryId = 0;
        // Only the registration time is set here; lastCompTime stays null until a setter fills it.
        this.transRegDt = new Date(System.currentTimeMillis());
    }

    public CDCTaskStatus(long fid, int taskType, Long orgId, Long periodId, Date transRegDt, Date lastCompTime, String instanceID,
                         long last_cdc_id, long last_max_srcId, long last_max_srcEntryId, String fstatus) {
        // The status string is taken as given, with no check against instanceID as in the other
        // constructor.
        super(fid, fstatus);
        this.orgId = orgId;
        this.periodId = periodId;
        this.taskType = taskType;
        this.transRegDt = transRegDt;
        this.lastCompTime = lastCompTime;
        this.instanceID = instanceID;
        this.last_cdc_id = last_cdc_id;
        this.last_max_srcId = last_max_srcId;
        this.last_max_srcEntryId = last_max_srcEntryId;
    }

    @Override
    public String toString() {
        return "CDCTaskStatus{" +
                "orgId=" + orgId +
                ", periodId=" + periodId +
                ", taskType=" + taskType +
                ", transRegDt=" + transRegDt +
                ", lastCompTime=" + lastCompTime +
                ", instanceID='" + instanceID + '\'' +
                ", last_cdc_id=" + last_cdc_id +
                ", last_max_srcId=" + last_max_srcId +
                ", last_max_srcEntryId=" + last_max_srcEntryId +
                ", id=" + id +
                ", status='" + status + '\'' +
                '}';
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public Date getTransRegDt() {
        return transRegDt;
    }

    public void setTransRegDt(Date transRegDt) {
        this.transRegDt = transRegDt;
    }

    public Date getLastCompTime() {
        return lastCompTime;
    }

    public void setLastCompTime(Date lastCompTime) {
        this.lastCompTime = lastCompTime;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    public long getLast_cdc_id() {
        return last_cdc_id;
    }

    public void setLast_cdc_id(long last_cdc_id) {
        this.last_cdc_id = last_cdc_id;
    }

    public long getLast_max_srcId() {
        return last_max_srcId;
    }

    public void setLast_max_srcId(long last_max_srcId) {
        this.last_max_srcId = last_max_srcId;
    }

    public long getLast_max_srcEntryId() {
        return last_max_srcEntryId;
    }

    public void setLast_max_srcEntryId(long last_max_srcEntryId) {
        this.last_max_srcEntryId = last_max_srcEntryId;
    }
}
