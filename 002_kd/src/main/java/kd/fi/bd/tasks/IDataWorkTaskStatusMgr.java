/*
 * Contract for a store of progress events per task and per group. Callers build events with
 * buildTaskStatusEvent and report them, read them back with the option of removing the cached
 * copy, and cancel single tasks or whole groups.
 */
package kd.fi.bd.tasks;

import kd.fi.bd.indexing.constant.CDCStageEnum;

/**
 * 任务进度（状态）管理：上报、查询与取消
 */
public interface IDataWorkTaskStatusMgr {

    ITaskStatusEvent getTaskStatus(Object groupId, Object taskId, boolean removeFromCache);

    IGroupTaskStatusEvent getGroupStatus(Object groupId, boolean remove);

    boolean reportTaskStatus(ITaskStatusEvent taskStatusEvent);

    /**
     * 按入参组装进度事件并上报；taskTotalPoint为null时为增量上报（与已有状态合并）
     */
    default boolean reportTaskStatus(Object groupId, Object taskId, int completedPoint, Integer taskTotalPoint, String statusInfo) {
        // The stage is passed as null, so the built event carries no stage of its own.
        return reportTaskStatus(buildTaskStatusEvent(groupId, taskId, completedPoint, taskTotalPoint, null, statusInfo));
    }

    ITaskStatusEvent buildTaskStatusEvent(Object groupId, Object taskId, int completedPoint, Integer taskTotalPoint, CDCStageEnum statusCode, String statusInfo);

    void cancelTask(Object groupId, Object taskId);

    void cancelGroup(Object groupId);
}
