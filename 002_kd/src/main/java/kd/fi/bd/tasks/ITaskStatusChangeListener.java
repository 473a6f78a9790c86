/*
 * Pair of callbacks for a listener attached to a work task through setTaskStatusChangeListener;
 * withError tells the completion callback whether taskResult came from a failed run.
 */
package kd.fi.bd.tasks;

import java.util.concurrent.Callable;

import kd.fi.bd.threads.ThreadCategoryEnum;

/**
 * 任务状态变化监听器：任务开始执行前、执行结束后（无论成功与否）回调
 */
public interface ITaskStatusChangeListener {

    void beforeTaskStart(ThreadCategoryEnum category, Object groupId, Object taskId, Callable srcWorkTask);

    void afterTaskCompleted(ThreadCategoryEnum category, Object groupId, Object taskId, Callable srcWorkTask, Object taskResult, boolean withError);
}
