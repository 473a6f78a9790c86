package kd.fi.bd.tasks;

import java.io.Serializable;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.threads.ThreadCategoryEnum;

/**
 * 数据处理任务：可作为 Callable 或 Runnable 交给线程池，带任务组/任务标识、阶段状态与取消控制
 *
 * @param <GRP_KEY> 任务组ID类型
 * @param <TASK_ID> 任务ID类型
 * @param <V>       任务结果类型
 */
public interface IDataWorkTask<GRP_KEY extends Serializable, TASK_ID extends Serializable, V> extends Callable<V>, Runnable {

    TASK_ID getTaskId();

    GRP_KEY getGroupId();

    /** 任务当前阶段 */
    CDCStageEnum getTaskStageCode();

    /** 取消任务 */
    void cancel(boolean deactivateAll);

    boolean isCancelled();

    boolean isError();

    /** 调用任务组的完成状态检查 */
    void isCompleted();

    /** 提交任务时的租户请求上下文 */
    RequestContext getTenantRequestContext();

    V getResult();

    void setTaskStatusChangeListener(ITaskStatusChangeListener taskStatusChangeListener);

    ThreadCategoryEnum getCategory();
}
