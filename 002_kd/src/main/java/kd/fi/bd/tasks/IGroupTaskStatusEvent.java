package kd.fi.bd.tasks;

/**
 * 任务组的进度（状态）事件
 */
public interface IGroupTaskStatusEvent extends ITaskStatusEvent {
}
