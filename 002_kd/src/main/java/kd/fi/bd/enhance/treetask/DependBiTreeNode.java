/*
 * A task tree node that, besides its children, lists other nodes that must run before it, can
 * point at a proxy node, and records its place in the run order. TreeDepthFirstScheduleExecutor
 * reads the dependencies and sets the sequence, which is why setScheduleSeq is package-private.
 */
package kd.fi.bd.enhance.treetask;

import java.util.Collections;
import java.util.List;

import kd.fi.bd.util.BiTreeNode;

/**
 * 带依赖的任务节点：除下级节点外，还依赖其他任务节点先执行完成；
 * 可绑定代理节点（由代理节点的任务代为完成）；记录调度顺序。
 *
 * @param <T> 任务上下文
 */
public class DependBiTreeNode<T> extends BiTreeNode<String, T> {

    private List<DependBiTreeNode<T>> dependencies = Collections.emptyList();

    private DependBiTreeNode<T> proxyNode;

    private int scheduleSeq;

    public DependBiTreeNode(String id, T data) {
        super(id, data);
    }

    public List<DependBiTreeNode<T>> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<DependBiTreeNode<T>> dependencies) {
        // Null becomes an empty list, so the executor can iterate the dependencies without a null
        // check.
        this.dependencies = dependencies == null ? Collections.emptyList() : dependencies;
    }

    public DependBiTreeNode<T> getProxyNode() {
        return proxyNode;
    }

    public void setProxyNode(DependBiTreeNode<T> proxyNode) {
        this.proxyNode = proxyNode;
    }

    public int getScheduleSeq() {
        return scheduleSeq;
    }

    void setScheduleSeq(int scheduleSeq) {
        this.scheduleSeq = scheduleSeq;
    }
}
