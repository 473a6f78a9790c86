package kd.fi.bd.enhance.treetask;

import java.util.Optional;

/**
 * 树形任务的执行逻辑
 *
 * @param <R> 执行结果
 * @param <C> 任务上下文
 */
public interface ITaskService<R, C> {

    /**
     * 执行前校验，有结果时不再执行
     */
    Optional<R> validateBeforeExecution(C context);

    R execute(C context);

    /**
     * 依赖的任务失败时，当前任务直接失败的结果
     */
    R buildFastFailResult(C context);

    R buildExceptionResult(C context, Exception e);
}
