/*
 * Holds the outcome of one task: the object it handled, a Status, an optional message code and
 * text, and the position at which the task was scheduled. Results come from the public
 * constructor, which gives a success with no message, or from the static factories, each of which
 * fixes one status. No constructor sets scheduleSeq, so it stays 0 until setScheduleSeq is called.
 */
package kd.fi.bd.util;

import java.io.Serializable;

/**
 * 任务执行结果：处理对象、执行状态、消息编码和消息文本，以及任务的调度顺序
 *
 * @param <T> 任务处理的对象
 */
public class TaskExecutionResult<T> implements Serializable {

    /**
     * Fixed so that serialized results keep the same version identity when the class is
     * recompiled.
     */
    private static final long serialVersionUID = 1582203317046538264L;

    public enum Status {
        /**
         * 成功
         */
        success,
        /**
         * 失败
         */
        failed,
        /**
         * 因依赖的任务失败而直接失败
         */
        fast_failed,
        /**
         * 跳过
         */
        skip,
        /**
         * 延后，结果取自代理任务
         */
        delay
    }

    private T data;
    private Status status;
    private String msgCode;
    private String failedMsg;
    private int scheduleSeq;

    /**
     * Leaves status, data and both messages null and scheduleSeq 0 until the setters fill them.
     */
    public TaskExecutionResult() {
    }

    /**
     * 成功的结果
     */
    public TaskExecutionResult(T data) {
        this(data, Status.success, null, null);
    }

    /**
     * Takes the message text before the code, the same order as the factories' arguments.
     */
    private TaskExecutionResult(T data, Status status, String failedMsg, String msgCode) {
        this.data = data;
        this.status = status;
        this.failedMsg = failedMsg;
        this.msgCode = msgCode;
    }

    /**
     * The text is stored in failedMsg even though the status is success, so getFailedMsg returns
     * it.
     */
    public static <T> TaskExecutionResult<T> succeed(T data, String msg) {
        return new TaskExecutionResult<>(data, Status.success, msg, null);
    }

    public static <T> TaskExecutionResult<T> failed(T data, String msg) {
        return new TaskExecutionResult<>(data, Status.failed, msg, null);
    }

    public static <T> TaskExecutionResult<T> failed(T data, String msg, String msgCode) {
        return new TaskExecutionResult<>(data, Status.failed, msg, msgCode);
    }

    public static <T> TaskExecutionResult<T> fastFail(T data, String msg, String msgCode) {
        return new TaskExecutionResult<>(data, Status.fast_failed, msg, msgCode);
    }

    public static <T> TaskExecutionResult<T> skipped(T data, String msg, String msgCode) {
        return new TaskExecutionResult<>(data, Status.skip, msg, msgCode);
    }

    public static <T> TaskExecutionResult<T> delay(T data, String msg, String msgCode) {
        return new TaskExecutionResult<>(data, Status.delay, msg, msgCode);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(String msgCode) {
        this.msgCode = msgCode;
    }

    public String getFailedMsg() {
        return failedMsg;
    }

    public void setFailedMsg(String failedMsg) {
        this.failedMsg = failedMsg;
    }

    public int getScheduleSeq() {
        return scheduleSeq;
    }

    public void setScheduleSeq(int scheduleSeq) {
        this.scheduleSeq = scheduleSeq;
    }

    @Override
    public String toString() {
        // Null fields print as "null", and data prints through its own toString.
        return "TaskExecutionResult{status=" + status + ", msgCode=" + msgCode + ", failedMsg=" + failedMsg
                + ", scheduleSeq=" + scheduleSeq + ", data=" + data + '}';
    }
}
