/*
 * Runs a tree of tasks depth first on the calling thread. Before a node runs, each of its children
 * and then each of its dependencies is scheduled recursively, so prerequisites finish first. An
 * identity set ensures that a node reached more than once runs only once. A node with a failed or
 * fast-failed prerequisite gets the service's fast-fail result without running. Otherwise
 * validation may supply a result, or else execute runs, and any exception is turned into the
 * service's exception result.
 */
package kd.fi.bd.enhance.treetask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;

/**
 * 深度优先调度执行任务树：一个任务在其全部下级任务与依赖任务执行完成后才执行；
 * 下级或依赖任务失败时，当前任务快速失败，不再执行。
 */
public class TreeDepthFirstScheduleExecutor {

    private static final Log LOG = LogFactory.getLog(TreeDepthFirstScheduleExecutor.class);

    private final DependBiTreeNode<? extends ITaskContext<?, ?>> rootNode;

    /**
     * Counts the tasks run in the current execute call. It is reset there and serves both as each
     * node's sequence number and as the count in the summary log.
     */
    private int scheduleSeq;

    public TreeDepthFirstScheduleExecutor(DependBiTreeNode<? extends ITaskContext<?, ?>> rootNode) {
        this.rootNode = rootNode;
    }

    /**
     * Runs every task of the tree once, on the calling thread. Each task's result is set on its
     * context, and its node records the order in which it ran, starting at 1.
     */
    public <R, C extends ITaskContext<?, R>> void execute(ITaskService<R, C> taskService) {
        long tick = System.currentTimeMillis();
        scheduleSeq = 0;
        // The set is identity-based, so nodes are tracked by reference whatever equals BiTreeNode
        // may define.
        schedule(rootNode, taskService, Collections.newSetFromMap(new IdentityHashMap<>()));
        LOG.info(String.format("tree_depth_first_schedule %s tasks cost: %s", scheduleSeq, System.currentTimeMillis() - tick));
    }

    @SuppressWarnings("unchecked")
    private <R, C extends ITaskContext<?, R>> void schedule(DependBiTreeNode<?> node, ITaskService<R, C> taskService,
            Set<DependBiTreeNode<?>> scheduled) {
        // A node reachable both as a child and as a dependency runs only once.
        if (!scheduled.add(node)) {
            // Because a node is marked before its prerequisites are visited, a dependency cycle
            // also ends here. A node reached again while it is still pending returns at once, and
            // its result is still unset, which isFailed treats as not failed.
            return;
        }
        List<DependBiTreeNode<?>> prerequisites = new ArrayList<>(node.getChild().size() + node.getDependencies().size());
        for (BiTreeNode<String, ?> child : node.getChild()) {
            prerequisites.add((DependBiTreeNode<?>) child);
        }
        prerequisites.addAll(node.getDependencies());
        for (DependBiTreeNode<?> prerequisite : prerequisites) {
            schedule(prerequisite, taskService, scheduled);
        }
        C context = (C) node.getData();
        node.setScheduleSeq(++scheduleSeq);
        R result;
        if (prerequisites.stream().anyMatch(x -> isFailed(((ITaskContext<?, ?>) x.getData()).getExecutionResult()))) {
            result = taskService.buildFastFailResult(context);
        } else {
            try {
                result = taskService.validateBeforeExecution(context).orElseGet(() -> taskService.execute(context));
            } catch (Exception e) {
                LOG.error(String.format("tree task %s failed", node.getId()), e);
                result = taskService.buildExceptionResult(context, e);
            }
        }
        context.setExecutionResult(result);
    }

    private static boolean isFailed(Object result) {
        // Only TaskExecutionResult values count. A null result or a result of any other type never
        // triggers fast failure.
        if (!(result instanceof TaskExecutionResult)) {
            return false;
        }
        TaskExecutionResult.Status status = ((TaskExecutionResult<?>) result).getStatus();
        return TaskExecutionResult.Status.failed == status || TaskExecutionResult.Status.fast_failed == status;
    }
}
