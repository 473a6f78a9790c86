/*
 * Shared state of a task group: its stage, an error flag and a cancel flag. Writes go through
 * synchronized methods, while reads use the volatile fields without locking. A reader therefore
 * sees the latest value of each field, but not a consistent snapshot of all three.
 */
package kd.fi.bd.tasks.common;

import kd.fi.bd.indexing.constant.CDCStageEnum;

/**
 * 任务组的共享状态：同一组的任务共用一个实例，任一任务的阶段变化、错误与取消对整组可见。
 * 错误标识一旦设置便保持；取消后组内尚未执行的任务将跳过任务内容。
 */
public class TaskGroupCondition {

    /** 最近一次更新的任务阶段 */
    protected volatile CDCStageEnum taskStageCode;
    protected volatile boolean withError;
    protected volatile boolean cancelled;

    public TaskGroupCondition(CDCStageEnum taskStageCode) {
        this.taskStageCode = taskStageCode;
    }

    /**
     * 更新阶段，并记录是否发生错误（已记录的错误不会被清除）
     */
    public synchronized void updateGroupCondition(CDCStageEnum newStageCode, boolean hasError) {
        // The stage is overwritten by whichever task updates last, even when the group is already
        // Completed or Canceled.
        this.taskStageCode = newStageCode;
        if (hasError) {
            this.withError = true;
        }
    }

    /**
     * 取消任务组
     *
     * @param deactivateAll 是否同时把阶段置为已取消
     */
    public synchronized void cancel(boolean deactivateAll) {
        // Without deactivateAll the stage stays as it is, so isCompleted can still return false
        // after a cancel.
        this.cancelled = true;
        if (deactivateAll) {
            this.taskStageCode = CDCStageEnum.Canceled;
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isWithError() {
        return withError;
    }

    /** 阶段为已完成或已取消 */
    public boolean isCompleted() {
        // The stage is read once into a local so that both comparisons test the same value while
        // other threads update it.
        CDCStageEnum stageCode = taskStageCode;
        return stageCode == CDCStageEnum.Completed || stageCode == CDCStageEnum.Canceled;
    }

    @Override
    public String toString() {
        return "TaskGroupCondition{" +
                "taskStageCode=" + taskStageCode +
                ", withError=" + withError +
                ", cancelled=" + cancelled +
                '}';
    }
}
