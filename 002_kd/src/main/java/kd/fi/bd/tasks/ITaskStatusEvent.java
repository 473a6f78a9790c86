/*
 * Progress event keyed by group id and task id; getStatusEventType tells a store whether it holds
 * a task, group or control entry.
 */
package kd.fi.bd.tasks;

import kd.fi.bd.tasks.common.StatusModelType;

/**
 * 任务进度（状态）事件
 */
public interface ITaskStatusEvent {

    Object getGroupId();

    Object getTaskId();

    /** 是否需要与已缓存的状态合并（增量上报） */
    boolean needMergeStatus();

    StatusModelType getStatusEventType();

    /**
     * 将之前的状态合并到本事件中
     *
     * @param previousStatus 之前缓存的状态，可能为null
     */
    void mergeStatus(ITaskStatusEvent previousStatus);
}
