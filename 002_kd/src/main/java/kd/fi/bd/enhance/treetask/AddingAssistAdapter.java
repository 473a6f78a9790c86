/*
 * Builds a dependency-aware task tree with one task for each pair of an account node and an org
 * node. For each account it mirrors the org tree into tasks, and the account's tree node keeps the
 * mirror's root and lowest task. Leaf tasks at one account level depend on the mirror roots of
 * every account one level deeper. Each deeper account's mirror root is then hung under its parent
 * account's lowest task, which joins everything into one tree rooted at the top account.
 * TaskContext holds the pair and its result, and counts finished tasks in a distributed cache.
 */
package kd.fi.bd.enhance.treetask;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.accversion.AssistAddingContext;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.OrgVO;

public class AddingAssistAdapter {

    private static final Log LOG = LogFactory.getLog(AddingAssistAdapter.class);

    /**
     * Property keys under which each account node stores the root and lowest task of its org
     * mirror tree. The two tree-linking passes in buildAccOrgTree read them back.
     */
    private static final String ORG_MIRROR_TREE_ROOT = "orgMirrorTreeRoot";

    private static final String ORG_MIRROR_TREE_LOWEST = "orgMirrorTreeLowest";

    /**
     * Carries one account-org pair, the task node it is bound to and the last execution result.
     */
    public static class TaskContext implements ITaskContext<Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>>, TaskExecutionResult<AccountOrgPairVO>>, Serializable {

        private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.addingassit);

        private BiTreeNode<String, TaskContext> bindNode;

        /**
         * The lock is per instance, so it only orders concurrent setExecutionResult calls on the
         * same context.
         */
        private ReentrantLock lock = new ReentrantLock();

        /**
         * 会计科目/组织MAP表
         */
        private final Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> accountOrgInfo;

        private final AssistAddingContext assistAddingContext;

        private TaskExecutionResult executionResult;

        public TaskContext(AssistAddingContext assistAddingContext,
                           Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> accountOrgInfo) {
            this.assistAddingContext = assistAddingContext;
            this.accountOrgInfo = accountOrgInfo;
        }

        public String getAccountNumber() {
            // item1 is the account node, whose id is the account number. item2 is the org node,
            // whose id is the org id.
            return accountOrgInfo.item1.getId();
        }

        public long getOrgId() {
            return accountOrgInfo.item2.getId();
        }

        @Override
        public Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> getData() {
            return accountOrgInfo;
        }

        @Override
        public <T extends ITaskContext<Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>>, TaskExecutionResult<AccountOrgPairVO>>> void bindNode(BiTreeNode<String, T> bindNode) {
            // Unchecked cast: callers must bind a node whose payload is this TaskContext type.
            this.bindNode = (BiTreeNode<String, TaskContext>) bindNode;
        }

        @Override
        public BiTreeNode<String, TaskContext> getBindNode() {
            return bindNode;
        }

        @Override
        public TaskExecutionResult<AccountOrgPairVO> getExecutionResult() {
            return executionResult;
        }

        @Override
        public void setExecutionResult(TaskExecutionResult<AccountOrgPairVO> result) {
            try {
                lock.lock();
                // 设置执行状态
                this.executionResult = result;

                // 累加已完成数量
                String pageId = (String) ThreadCache.get("viewPageId");
                String finishedCountCacheKey = pageId + "finishedCount";
                if (Objects.nonNull(cache.get(finishedCountCacheKey))){
                    int finishedCount = Integer.parseInt(cache.get(finishedCountCacheKey));
                    cache.put(finishedCountCacheKey, String.format("%s", finishedCount + 1));
                }
            } finally {
                // Unlocking in finally releases the lock even if the cache or parse throws.
                lock.unlock();
            }
        }

        public AssistAddingContext getAssistAddingContext() {
            return assistAddingContext;
        }

        @Override
        public String toString() {
            return "TaskContext{" +
                    "executionResult=" + executionResult +
                    '}';
        }
    }

    /**
     * Returns the task root: the mirror root of the top account with the top org. Both trees must
     * be non-null, or IllegalArgumentException is thrown.
     */
    public static DependBiTreeNode<TaskContext> buildAccOrgTree(BiTreeNode<Long, OrgVO> orgNode, BiTreeNode<String, AccountVO> accountNode, AssistAddingContext assistAddingContext) {
        if (accountNode == null || orgNode == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数不能为空。","VirtualOrgExcuteParam_1", "fi-bd-common", new Object[0]));
        }

        // 科目树：第一步构建好科目节点内部组织树
        ListMultimap<Integer, BiTreeNode<String, AccountVO>> accountLevelNodeMap = accountNode.tagNodeWithLevel(x ->
                {
                    // 第二步：给当前科目分配任务树
                    Tuple<DependBiTreeNode<TaskContext>, DependBiTreeNode<TaskContext>> rootAndLowestPair = buildOrgMirrorTree(orgNode, x, assistAddingContext);
                    x.setPropValue(ORG_MIRROR_TREE_ROOT, rootAndLowestPair.item1);
                    x.setPropValue(ORG_MIRROR_TREE_LOWEST, rootAndLowestPair.item2);
                }
        );

        // 最大层级
        int maxAccLevel = Collections.max(accountLevelNodeMap.keySet());
        // 由大到小排序
        for (int accLevel = maxAccLevel - 1; accLevel >= 1; accLevel--) {
            List<BiTreeNode<String, AccountVO>> accNodes = accountLevelNodeMap.get(accLevel);
            // Collects the mirror roots of all accounts at the next level down, not only the
            // children of the current account. Every leaf task at this level therefore waits on
            // all of them.
            List<DependBiTreeNode<TaskContext>> lowerLevelAccRoots = accountLevelNodeMap.get(accLevel + 1).stream().map(x -> (DependBiTreeNode<TaskContext>) x.getPropValue(ORG_MIRROR_TREE_ROOT)).collect(Collectors.toList());

            for (BiTreeNode<String, AccountVO> accNode : accNodes) {
                DependBiTreeNode<TaskContext> orgMirrorTreeRoot = (DependBiTreeNode<TaskContext>) accNode.getPropValue(ORG_MIRROR_TREE_ROOT);
                // 任务树建立子节点依赖
                orgMirrorTreeRoot.preTravel(y -> {
                    // 叶子结点才设置依赖关系
                    if (CollectionUtils.isEmpty(y.getChild())) {
                        ((DependBiTreeNode<TaskContext>) y).setDependencies(lowerLevelAccRoots);
                    }
                });
            }
        }

        // 由小到大排序
        for (int accLevel = 2; accLevel <= maxAccLevel; accLevel++) {
            List<BiTreeNode<String, AccountVO>> accNodes = accountLevelNodeMap.get(accLevel);

            for (BiTreeNode<String, AccountVO> accNode : accNodes) {

                DependBiTreeNode<TaskContext> parentOrgMirrorTreeLowest = (DependBiTreeNode<TaskContext>) accNode.getParent().getPropValue(ORG_MIRROR_TREE_LOWEST);

                DependBiTreeNode<TaskContext> orgMirrorTreeRoot = (DependBiTreeNode<TaskContext>) accNode.getPropValue(ORG_MIRROR_TREE_ROOT);

                orgMirrorTreeRoot.setParent(parentOrgMirrorTreeLowest);
            }
        }


        DependBiTreeNode<TaskContext> taskRootNode = (DependBiTreeNode<TaskContext>) accountNode.getPropValue(ORG_MIRROR_TREE_ROOT);

        // Logs each task with the ids of its dependencies and children, joined by "#".
        LOG.info("build dependency after:" + taskRootNode.showFormatTree("\n", x -> Stream.concat(((DependBiTreeNode<TaskContext>) x).getDependencies().stream(), x.getChild().stream()).map(c -> String.valueOf(c.getId())).collect(Collectors.joining("#"))));

        return taskRootNode;
    }

    /**
     * Relies on preTravel visiting a parent org before its children. Otherwise the parent-task
     * lookup misses, and reading the parent's _level fails on null.
     */
    private static Tuple<DependBiTreeNode<TaskContext>, DependBiTreeNode<TaskContext>> buildOrgMirrorTree(BiTreeNode<Long, OrgVO> orgNodeRoot, BiTreeNode<String, AccountVO> accountNode, AssistAddingContext assistAddingContext) {

        Map<BiTreeNode<Long, OrgVO>, BiTreeNode<String, TaskContext>> orgToTaskMap = new HashMap<>(8);
        LinkedListMultimap<Integer, DependBiTreeNode<TaskContext>> taskLevelMap = LinkedListMultimap.create();
        orgNodeRoot.preTravel(x -> {
            TaskContext taskContext = new TaskContext(assistAddingContext, Tuple.create(accountNode, x));
            // Task ids combine account and org ids. For example, account 1001 with org 100 gives
            // "1001_100".
            DependBiTreeNode<TaskContext> taskNode = new DependBiTreeNode<>(String.format("%s_%s", accountNode.getId(), x.getId()), taskContext);
            taskNode.setPropValue("_orgId", x.getId());
            taskNode.setPropValue("_accNum", accountNode.getId());
            taskContext.bindNode(taskNode);
            orgToTaskMap.put(x, taskNode);

            if (Objects.nonNull(x.getParent())) {
                BiTreeNode<Long, OrgVO> orgParentNode = x.getParent();
                taskNode.setParent(orgToTaskMap.get(orgParentNode));
            }

            if (x == orgNodeRoot) {
                x.setPropValue("_level", 1);
            } else {
                // The _level is written onto the shared org nodes and is recomputed with the same
                // values for every account that mirrors the tree.
                x.setPropValue("_level", (Integer) x.getParent().getPropValue("_level") + 1);
            }

            int curLevel = (Integer) x.getPropValue("_level");

            taskLevelMap.put(curLevel, taskNode);
        });

        DependBiTreeNode<TaskContext> rootTask = taskLevelMap.get(1).get(0);
        // The lowest task is the first task visited at the deepest org level. For org A with
        // children B and C, where B has child D, it is D's task.
        DependBiTreeNode<TaskContext> lowestTask = taskLevelMap.get(Collections.max(taskLevelMap.keySet())).get(0);

        return Tuple.create(rootTask, lowestTask);
    }
}
