/*
 * The context of one tree task: its data, its bound tree node, and the result that the executor
 * stores after running it.
 */
package kd.fi.bd.enhance.treetask;

import kd.fi.bd.util.BiTreeNode;

/**
 * 树形任务的上下文：任务数据、绑定的任务节点及执行结果
 *
 * @param <D> 任务数据
 * @param <R> 执行结果
 */
public interface ITaskContext<D, R> {

    D getData();

    <T extends ITaskContext<D, R>> void bindNode(BiTreeNode<String, T> bindNode);

    BiTreeNode<String, ? extends ITaskContext<D, R>> getBindNode();

    R getExecutionResult();

    void setExecutionResult(R result);
}
