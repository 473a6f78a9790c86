/*
 * Tags cached status entries as task, group or control models; only Control_Flag counts as a
 * control type.
 */
package kd.fi.bd.tasks.common;

/**
 * 任务状态缓存中的模型类别
 */
public enum StatusModelType {
    /** 单个任务的进度状态 */
    Task_Status,
    /** 任务组的进度状态 */
    Group_Status,
    /** 控制标识（如取消） */
    Control_Flag;

    /** 是否为控制类别（与状态类别使用不同的缓存键分隔符） */
    public boolean isControlType() {
        return this == Control_Flag;
    }
}
