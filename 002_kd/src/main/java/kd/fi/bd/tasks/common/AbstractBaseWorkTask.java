/*
 * Base for asynchronous work tasks: run() delegates to call(), which notifies an optional status
 * listener, moves the TaskGroupCondition through the Started, Processing and Completed stages,
 * runs the subclass's doTaskJob, and then runs the cleanup hook. A failure in the job or in
 * cleanup records an error on the condition and goes to onException, which logs it and consults
 * the exception listener. The failure is rethrown only when canThrowException is set. Stage,
 * cancellation and error state are kept in the TaskGroupCondition rather than in the task, so
 * every task holding the same condition object sees the same state.
 */
package kd.fi.bd.tasks.common;

import java.io.Serializable;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.tasks.IDataWorkTask;
import kd.fi.bd.tasks.ITaskStatusChangeListener;
import kd.fi.bd.threads.ThreadCategoryEnum;
import kd.fi.bd.util.exception.IExceptionListener;

/**
 * <h3>异步对象处理任务子任务，维护任务状态并在执行前后回调状态监听器。</h3>
 * <h3>具体任务逻辑由子类在 doTaskJob 中实现。</h3>
 */
public abstract class AbstractBaseWorkTask<GRP_KEY extends Serializable, TASK_ID extends Serializable, V> implements IDataWorkTask<GRP_KEY, TASK_ID, V> {

    /**
     * Supplies the logger lazily; while it is null getLogger returns null and the task logs
     * nothing.
     */
    protected Supplier<Log> logSupplier;
    /**
     * Filled by getLogger; the finally block of call reads this field directly and relies on
     * getLogger having already run at the start of call.
     */
    protected Log __logger = null;
    /** 线程类别，默认FI_COMMON */
    protected ThreadCategoryEnum category;
    /** 任务批次ID */
    protected GRP_KEY groupId;
    /** 任务唯一标识 */
    protected TASK_ID taskId;

    /**
     * Only read by toString and its getter in this class.
     */
    protected String taskTypeCode;
    /**
     * call does not install this on the thread; a subclass that needs it must pass it to
     * restoreRequestContext itself.
     */
    protected RequestContext requestContext;
    /**
     * Assigned by call from doTaskJob; left unchanged when the job is skipped because of
     * cancellation or when it throws.
     */
    protected V taskResult;

    /**
     * Consulted by onException; when null, onException returns true.
     */
    protected IExceptionListener exceptionListener;
    /**
     * Must be non-null before call or any stage, cancel or error query, since all of them
     * dereference it without a check; the constructors that take it accept null.
     */
    protected TaskGroupCondition taskGroupCondition;
    /** 任务状态变化回调 */
    protected ITaskStatusChangeListener taskStatusChangeListener;
    /**
     * Never assigned in this class, so it stays 0 unless a subclass sets it or overrides
     * calcTaskTotalStatisticsPoints.
     */
    protected int totalStatisticsPoints;

    /** 发生异常时，是否抛出异常 默认否，不抛出 */
    protected boolean canThrowException;
    /** 任务是否进行过初始化 */
    protected boolean initialized;

    /**
     * Every other constructor ends here; a new task starts uninitialized and swallows exceptions
     * by default.
     */
    protected AbstractBaseWorkTask(ThreadCategoryEnum category, GRP_KEY groupId, TASK_ID taskId,
                                   IExceptionListener exceptionListener, TaskGroupCondition taskGroupCondition) {
        this.category = category;
        this.groupId = groupId;
        this.taskId = taskId;
        this.taskGroupCondition = taskGroupCondition;
        this.exceptionListener = exceptionListener;
        this.initialized = false;
        this.canThrowException = false;
    }

    protected AbstractBaseWorkTask(ThreadCategoryEnum category, TASK_ID taskId,
                                   IExceptionListener exceptionListener, TaskGroupCondition taskGroupCondition) {
        // The group ID is left null and can be supplied later through setGroupId.
        this(category, null, taskId, exceptionListener, taskGroupCondition);
    }

    protected AbstractBaseWorkTask(ThreadCategoryEnum category, GRP_KEY groupId, TASK_ID taskId) {
        // No exception listener, and a fresh condition in the Waiting_Start stage, so this task
        // shares its state with no other task.
        this(category, groupId, taskId, null, new TaskGroupCondition(CDCStageEnum.Waiting_Start));
    }

    protected AbstractBaseWorkTask(GRP_KEY groupId, TASK_ID taskId,
                                   IExceptionListener exceptionListener, TaskGroupCondition taskGroupCondition) {
        this(ThreadCategoryEnum.FI_COMMON, groupId, taskId, exceptionListener, taskGroupCondition);
    }

    protected AbstractBaseWorkTask(TASK_ID taskId, IExceptionListener exceptionListener,
                                   TaskGroupCondition taskGroupCondition) {
        this(ThreadCategoryEnum.FI_COMMON, taskId, exceptionListener, taskGroupCondition);
    }

    protected AbstractBaseWorkTask(GRP_KEY groupId, TASK_ID taskId) {
        this(ThreadCategoryEnum.FI_COMMON, groupId, taskId);
    }

    @Override
    public String toString() {
        return "AbstractBaseWorkTask{" +
                "groupId=" + groupId +
                ", taskId=" + taskId +
                ", taskTypeCode='" + taskTypeCode + '\'' +
                ", requestContext=" + requestContext +
                ", taskResult=" + taskResult +
                ", exceptionListener=" + exceptionListener +
                ", taskGroupCondition=" + taskGroupCondition +
                ", taskStatusChangeListener=" + taskStatusChangeListener +
                ", totalStatisticsPoints=" + totalStatisticsPoints +
                ", canThrowException=" + canThrowException +
                ", initialized=" + initialized +
                '}';
    }

    @Override
    public TASK_ID getTaskId() {
        return taskId;
    }

    /**
     * 主要执行逻辑在 call 方法中实现
     */
    @Override
    public void run() {
        // Runnable.run cannot throw checked exceptions, so they are wrapped in RuntimeException;
        // call already stores taskResult, so this assignment stores the same value again.
        try {
            taskResult = this.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 任务初始化
     */
    protected void initialization() {
        // Runs inside the guarded block of call, so an exception thrown here is handled like a job
        // failure; overrides should call super so that isInitialized reports true.
        this.initialized = true;
    }

    /**
     * <b>用于获取logger，如果logger沒有真正使用, logger将永远不会被创建</b>
     *
     * @return logger
     */
    private Log getLogger() {
        // The supplier runs only until it yields a non-null logger; a null result is retried on
        // the next call.
        if (__logger == null && logSupplier != null) {
            __logger = logSupplier.get();
        }
        return __logger;
    }

    /**
     * 具体任务的实现逻辑
     */
    protected abstract V doTaskJob() throws Exception;

    /**
     * 获取任务状态
     *
     * @return 任务状态
     */
    @Override
    public CDCStageEnum getTaskStageCode() {
        return taskGroupCondition.taskStageCode;
    }

    /** 更新当前任务状态标识（无错误） */
    protected void updateTaskStageCode(CDCStageEnum newStageCode) {
        updateTaskStageCode(newStageCode, false);
    }

    /**
     * 更新当前任务状态标识，并记录是否存在错误
     *
     * @param hasError 是否存在错误
     */
    protected synchronized void updateTaskStageCode(CDCStageEnum newStageCode, boolean hasError) {
        // The lock is this task, so two tasks sharing one condition are not serialized by it.
        taskGroupCondition.updateGroupCondition(newStageCode, hasError);
    }

    /**
     * @return 返回任务组统计需要跟踪的任务点数
     */
    protected int calcTaskTotalStatisticsPoints() {
        return totalStatisticsPoints;
    }

    /**
     * 子任务执行过程中，遇到异常<br>
     * 切勿在此方法中抛出新的异常，否则调用层面感知不到
     *
     * @return 是否继续执行
     */
    protected boolean onException(Throwable exception) {
        // getLogger creates the logger on demand, so __logger is non-null inside this branch.
        if (getLogger() != null) {
            __logger.error(String.format("%s doTaskJob Error：TaskClass=%s", this.getClass().getName(), this));
            // 记录异常堆栈日志
            __logger.error(exception.getMessage(), exception);
        }
        // call does not use this return value; whether the exception propagates is decided by
        // canThrowException alone.
        return exceptionListener != null ? exceptionListener.onError(exception) : true;
    }

    /**
     * 具体任务的执行流程，为避免影响下游组件(如线程池)的异常捕获，以及在异常发生时没有异常堆栈信息<br>
     * <b>此处必须抛出 Exception 异常</b>
     *
     * @return 任务执行结果
     */
    @Override
    public V call() throws Exception {
        // Besides logging, this getLogger call creates the logger that the finally block and
        // onException later use.
        if (getLogger() != null && __logger.isInfoEnabled()) {
            __logger.info("Starting WorkTask: " + this);
        }
        if (taskStatusChangeListener != null) {
            // The listener is told before the stage becomes Started, so it still sees the previous
            // stage.
            taskStatusChangeListener.beforeTaskStart(category, groupId, this.taskId, this);
        }

        updateTaskStageCode(CDCStageEnum.Started);

        try {
            try {
                initialization();
                updateTaskStageCode(CDCStageEnum.Processing);
                // Cancellation is checked once, here; when cancelled the job is skipped, the stage
                // stays Processing and cleanup still runs with isCancelled true.
                if (!this.isCancelled()) {
                    // Modify the result to be retrieved later
                    taskResult = doTaskJob();
                    updateTaskStageCode(CDCStageEnum.Completed);
                }
            } catch (Exception ex) {
                // The error is recorded before onException runs, so the listeners and the finally
                // block see withError true.
                updateTaskStageCode(CDCStageEnum.Completed, true);
                onException(ex);
                if (canThrowException) {
                    // Rethrowing skips the cleanup step, but the finally block still reports
                    // completion.
                    throw ex;
                }
            }
            try {
                // Runs after success, after cancellation and after a swallowed job failure, with
                // the current cancel and error flags.
                doTaskFinallyCleanUp(this.isCancelled(), this.taskGroupCondition.isWithError());
            } catch (Exception ex) {
                // The stage is moved to Completed with an error only when no error has been
                // recorded yet.
                if (!this.taskGroupCondition.isWithError()) {
                    updateTaskStageCode(CDCStageEnum.Completed, true);
                }
                onException(ex);
                if (canThrowException) {
                    throw ex;
                }
            }
        } finally {
            // Runs on every path, including rethrown exceptions, and passes whatever result and
            // error flag exist at that point.
            if (taskStatusChangeListener != null) {
                taskStatusChangeListener.afterTaskCompleted(category, groupId, this.taskId, this, taskResult,
                        this.taskGroupCondition.isWithError());
            }
            if (__logger != null && __logger.isInfoEnabled()) {
                __logger.info(String.format("WorkTask[%s, %s] Completed: ", getGroupId(), getTaskId()));
            }
        }
        return taskResult;
    }

    /**
     * 任务执行结束后的工作池回收环节，不建议抛出异常，避免线程池感知不到           <br>
     * 此方法不经常使用，用户根据自己的场景进行定义 <br>
     */
    protected void doTaskFinallyCleanUp(boolean isCancelled, boolean withError) {
    }

    /** 任务状态置为取消 */
    @Override
    public void cancel(boolean deactivateAll) {
        // Cancels through the condition, so every task holding it sees isCancelled true;
        // deactivateAll is not passed on, and false is always used.
        taskGroupCondition.cancel(false);
    }

    /**
     * 任务是否已经被取消
     *
     * @return 是否已被取消
     */
    @Override
    public boolean isCancelled() {
        return taskGroupCondition.isCancelled();
    }

    /** 当前任务是否存在错误 */
    @Override
    public boolean isError() {
        return taskGroupCondition.isWithError();
    }

    /** 调用任务组的完成状态检查 */
    @Override
    public void isCompleted() {
        // The condition's check is called for its effect only; nothing is returned.
        taskGroupCondition.isCompleted();
    }

    /**
     * 恢复当前任务线程的租户请求上下文
     *
     * @param tenantRequestContext 用户请求上下文
     */
    protected void restoreRequestContext(RequestContext tenantRequestContext) {
        RequestContext.copyAndSet(tenantRequestContext);
    }

    /**
     * 获取当前任务线程的租户请求上下文
     *
     * @return 用户请求上下文
     */
    @Override
    public RequestContext getTenantRequestContext() {
        // Returns the same field as getRequestContext.
        return requestContext;
    }

    /**
     * 任务组ID
     *
     * @return 任务组ID
     */
    @Override
    public GRP_KEY getGroupId() {
        return groupId;
    }

    public void setGroupId(GRP_KEY groupId) {
        this.groupId = groupId;
    }

    /**
     * 任务执行结果
     *
     * @return 任务结果
     */
    @Override
    public V getResult() {
        return taskResult;
    }

    public String getTaskTypeCode() {
        return taskTypeCode;
    }

    public void setTaskTypeCode(String taskTypeCode) {
        this.taskTypeCode = taskTypeCode;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public IExceptionListener getExceptionListener() {
        return exceptionListener;
    }

    public void setExceptionListener(IExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    /**
     * 获取任务结果
     *
     * @return 任务结果
     */
    public V getTaskResult() {
        return taskResult;
    }

    public TaskGroupCondition getTaskGroupCondition() {
        return taskGroupCondition;
    }

    /**
     * Replacing the condition changes which stage, cancel and error state this task reports and
     * updates.
     */
    public void setTaskGroupCondition(TaskGroupCondition taskGroupCondition) {
        this.taskGroupCondition = taskGroupCondition;
    }

    public ITaskStatusChangeListener getTaskStatusChangeListener() {
        return taskStatusChangeListener;
    }

    @Override
    public void setTaskStatusChangeListener(ITaskStatusChangeListener taskStatusChangeListener) {
        this.taskStatusChangeListener = taskStatusChangeListener;
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public ThreadCategoryEnum getCategory() {
        return category;
    }

    public void setCategory(ThreadCategoryEnum category) {
        this.category = category;
    }

    public Supplier<Log> getLogSupplier() {
        return logSupplier;
    }

    public void setLogSupplier(Supplier<Log> logSupplier) {
        this.logSupplier = logSupplier;
    }
}
