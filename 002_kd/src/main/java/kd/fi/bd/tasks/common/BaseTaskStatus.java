/*
 * Progress event that carries completed and total points, a stage and a message. needMerge marks
 * an incremental report whose points are meant to be added to the previous event through
 * mergeStatus, while its unset fields take the earlier values. toJSONString writes the concrete
 * class name first, which lets a reader pick the subclass whose JSONArray constructor restores the
 * remaining slots.
 */
package kd.fi.bd.tasks.common;

import java.io.Serializable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONAware;

import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.tasks.ITaskStatusEvent;

/**
 * 任务进度状态：完成点数/总点数、阶段与说明。
 * <pre>
 * 缓存形态为JSON数组：[类名, 组ID, 任务ID, 是否合并, 完成点数, 总点数, 阶段, 说明]，
 * 读取时按首元素的类名，用 (JSONArray) 构造函数还原。
 * </pre>
 */
public class BaseTaskStatus implements ITaskStatusEvent, JSONAware, Serializable {

    private static final long serialVersionUID = 1L;

    protected String groupId;
    protected String taskId;
    /** true: 增量上报，需与已缓存的状态合并 */
    protected boolean needMerge;
    protected int completedPoint;
    protected Integer totalPoint;
    protected CDCStageEnum statusCode;
    protected String statusInfo;

    public BaseTaskStatus(String groupId, String taskId, boolean needMerge, int completedPoint, Integer totalPoint,
                          CDCStageEnum statusCode, String statusInfo) {
        this.groupId = groupId;
        this.taskId = taskId;
        this.needMerge = needMerge;
        this.completedPoint = completedPoint;
        this.totalPoint = totalPoint;
        this.statusCode = statusCode;
        this.statusInfo = statusInfo;
    }

    public BaseTaskStatus(String groupId, String taskId, boolean needMerge, int completedPoint, String statusInfo) {
        // Total and stage stay null, so a later mergeStatus takes them from the previous event.
        this(groupId, taskId, needMerge, completedPoint, null, null, statusInfo);
    }

    /**
     * 从缓存的JSON数组还原
     */
    public BaseTaskStatus(JSONArray jsonArray) {
        // The indexes follow toJSONString, and slot 0, the class name, is skipped. getBooleanValue
        // and getIntValue turn a missing value into false and 0, while getInteger keeps a missing
        // total as null. The stage is stored by enum name, so valueOf throws if that name is not a
        // current constant.
        this(jsonArray.getString(1), jsonArray.getString(2), jsonArray.getBooleanValue(3), jsonArray.getIntValue(4),
                jsonArray.getInteger(5), jsonArray.getString(6) == null ? null : CDCStageEnum.valueOf(jsonArray.getString(6)),
                jsonArray.getString(7));
    }

    @Override
    public Object getGroupId() {
        return groupId;
    }

    @Override
    public Object getTaskId() {
        return taskId;
    }

    @Override
    public boolean needMergeStatus() {
        return needMerge;
    }

    @Override
    public StatusModelType getStatusEventType() {
        return StatusModelType.Task_Status;
    }

    /**
     * 完成点数累加；总点数、阶段和说明本事件未给出时沿用之前的状态
     */
    @Override
    public void mergeStatus(ITaskStatusEvent previousStatus) {
        // A null predecessor, or one of another type, leaves this event unchanged.
        if (!(previousStatus instanceof BaseTaskStatus)) {
            return;
        }
        BaseTaskStatus prev = (BaseTaskStatus) previousStatus;
        // Example: a cached event with 30 of 100 points plus a report of 10 points with no total
        // gives 40 of 100.
        this.completedPoint += prev.completedPoint;
        if (this.totalPoint == null) {
            this.totalPoint = prev.totalPoint;
        }
        if (this.statusCode == null) {
            this.statusCode = prev.statusCode;
        }
        if (this.statusInfo == null) {
            this.statusInfo = prev.statusInfo;
        }
    }

    @Override
    public String toJSONString() {
        JSONArray jsonArray = new JSONArray(8);
        // The class name goes first so the reader can choose the matching subclass constructor.
        jsonArray.add(this.getClass().getName());
        jsonArray.add(groupId);
        jsonArray.add(taskId);
        jsonArray.add(needMerge);
        jsonArray.add(completedPoint);
        jsonArray.add(totalPoint);
        // The stage is stored by name so the JSONArray constructor can map it back with valueOf.
        jsonArray.add(statusCode == null ? null : statusCode.name());
        jsonArray.add(statusInfo);
        return jsonArray.toJSONString();
    }

    public int getCompletedPoint() {
        return completedPoint;
    }

    public Integer getTotalPoint() {
        return totalPoint;
    }

    public CDCStageEnum getStatusCode() {
        return statusCode;
    }

    public String getStatusInfo() {
        return statusInfo;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + toJSONString();
    }
}
