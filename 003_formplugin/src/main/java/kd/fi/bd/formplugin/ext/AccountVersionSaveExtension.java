/*
 * Builds and runs the task trees for adding assist dimensions to accounts across an organization
 * tree, then turns the tree's per-node outcomes into a result list. Validation builds a fresh task
 * tree from the context's organization and account trees and runs
 * AccountAddingAssistValidateTaskImpl over it. The add operation runs AccountAddingAssistTaskImpl
 * over the root task already held in the context. In both cases a TreeDepthFirstScheduleExecutor
 * drives the tasks, and collectResults makes three passes over the tree. The first pass gathers
 * failed child and dependency nodes into a node property. The second rewrites the messages of
 * fast-failed nodes. The third stamps schedule order and proxy status onto each result.
 */
package kd.fi.bd.formplugin.ext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.accversion.AccountAddingAssistValidateTaskImpl;
import kd.fi.bd.accversion.AssistAddingContext;
import kd.fi.bd.consts.BDCommonResource;
import kd.fi.bd.enhance.treetask.AddingAssistAdapter;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.enhance.treetask.TreeDepthFirstScheduleExecutor;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.OrgVO;

/**
 * description: 版本化保存扩展，承载校验和版本化任务的构造
 */
public class AccountVersionSaveExtension {

    private static final Log LOG = LogFactory.getLog(AccountVersionSaveExtension.class);

    /**
     * This is the node property key under which collectResults stores each node's set of failed
     * child and dependency nodes.
     */
    public static final String PROP_FULL_CHILD = "_fullDependNodes";

    /**
     * The executor runs the adding tasks over the context's prebuilt root task tree. The same root
     * is returned so that its nodes' execution results can be read, for example by collectResults
     * with isValidate set to false.
     */
    public static DependBiTreeNode<AddingAssistAdapter.TaskContext> executeAddAssistOp(AssistAddingContext assistAddingContext) {
        DependBiTreeNode<AddingAssistAdapter.TaskContext> taskTreeNode = assistAddingContext.getRootTask();
        TreeDepthFirstScheduleExecutor executor = new TreeDepthFirstScheduleExecutor(taskTreeNode);
        executor.execute(new AccountAddingAssistTaskImpl());
        return taskTreeNode;
    }

    /**
     * Both source trees are logged in formatted form before the task tree is built from them. The
     * results are collected with isValidate set to true, which selects the validation wording for
     * fast-failed nodes.
     */
    public static List<TaskExecutionResult<AccountOrgPairVO>> executeValidateAssistOp(AssistAddingContext assistAddingContext) {
        BiTreeNode<Long, OrgVO> orgTreeNode = assistAddingContext.getRootOrg();
        LOG.info("org_tree_for_validate as:" + orgTreeNode.showFormatTree("\n"));
        BiTreeNode<String, AccountVO> accTreeNode = assistAddingContext.getRootAccount();
        LOG.info("account_tree_for_validate as:" + accTreeNode.showFormatTree("\n"));
        DependBiTreeNode<AddingAssistAdapter.TaskContext> taskTreeNode = AddingAssistAdapter.buildAccOrgTree(orgTreeNode, accTreeNode, assistAddingContext);
        TreeDepthFirstScheduleExecutor executor = new TreeDepthFirstScheduleExecutor(taskTreeNode);
        executor.execute(new AccountAddingAssistValidateTaskImpl());
        return collectResults(taskTreeNode, true);
    }

    public static List<TaskExecutionResult<AccountOrgPairVO>> collectResults(DependBiTreeNode<AddingAssistAdapter.TaskContext> taskTreeNode, boolean isValidate) {
        long tick = System.currentTimeMillis();
        Set<DependBiTreeNode<AddingAssistAdapter.TaskContext>> nodeSet = new HashSet<>(8);
        taskTreeNode.preTravel(x -> nodeSet.add((DependBiTreeNode<AddingAssistAdapter.TaskContext>) (Object) x));
        // For each node, the set holds the failed nodes among its direct children and
        // dependencies, plus the failed nodes in each of those nodes' own stored sets. A child's
        // set is found only if that child was already visited. A missing set is treated as empty.
        // Every visited node receives a set, which may be empty.
        taskTreeNode.deepFirstTravel(x -> {
            Set<DependBiTreeNode<AddingAssistAdapter.TaskContext>> fullDependNodes = new HashSet<>(8);
            if (!CollectionUtils.isEmpty(x.getChild()) || !((DependBiTreeNode<AddingAssistAdapter.TaskContext>) (Object) x).getDependencies().isEmpty()) {
                DependBiTreeNode<AddingAssistAdapter.TaskContext> curNode = (DependBiTreeNode<AddingAssistAdapter.TaskContext>) (Object) x;
                Stream.concat(curNode.getChild().stream(), curNode.getDependencies().stream())
                        .forEach(c -> {
                            if (TaskExecutionResult.Status.failed == c.getData().getExecutionResult().getStatus()) {
                                fullDependNodes.add((DependBiTreeNode<AddingAssistAdapter.TaskContext>) (Object) c);
                            }
                            Set<DependBiTreeNode<AddingAssistAdapter.TaskContext>> childFullNodes = (Set<DependBiTreeNode<AddingAssistAdapter.TaskContext>>) c.getPropValue(PROP_FULL_CHILD);
                            if (!CollectionUtils.isEmpty(childFullNodes)) {
                                childFullNodes.stream()
                                        .forEach(y -> {
                                            if (TaskExecutionResult.Status.failed == y.getData().getExecutionResult().getStatus()) {
                                                fullDependNodes.add(y);
                                            }
                                        });
                            }
                        });
            }
            x.setPropValue(PROP_FULL_CHILD, fullDependNodes);
        });
        LOG.info("tttt collectResults :" + taskTreeNode.showFormatTree("\n", x -> String.valueOf((Object) x.getId()) + ((DependBiTreeNode<AddingAssistAdapter.TaskContext>) (Object) x).getData().getExecutionResult().getStatus()));

        // The values this pass returns are discarded. It runs only to update the result objects of
        // fast-failed nodes in place before the final pass.
        taskTreeNode.collect(x -> {
            DependBiTreeNode<AddingAssistAdapter.TaskContext> curNode = (DependBiTreeNode<AddingAssistAdapter.TaskContext>) (Object) x;
            TaskExecutionResult<AccountOrgPairVO> curResult = curNode.getData().getExecutionResult();
            AssistAddingContext assistAddingContext = curNode.getData().getAssistAddingContext();
            String accountNumber = curNode.getData().getAccountNumber();
            long orgId = curNode.getData().getOrgId();
            DynamicObject orgDyn = assistAddingContext.getOrgIdDynObjMap().get(orgId);
            // 快速失败的节点：科目存在时汇总失败的下级节点信息，否则标记为跳过
            if (TaskExecutionResult.Status.fast_failed == curNode.getData().getExecutionResult().getStatus()) {
                // If the account exists in this organization, the fast failure is explained by
                // listing its failed downstream nodes. Otherwise the result is changed to skip
                // with code S001 and a message naming the organization and the account number.
                if (assistAddingContext.tryGetAccountIdByOrgAndAccNum(orgId, accountNumber).isPresent()) {
                    Set<DependBiTreeNode<AddingAssistAdapter.TaskContext>> curFullNodes = (Set<DependBiTreeNode<AddingAssistAdapter.TaskContext>>) x.getPropValue(PROP_FULL_CHILD);
                    // The status is checked again at read time, so only nodes still marked failed
                    // are listed.
                    List<DependBiTreeNode<AddingAssistAdapter.TaskContext>> dependFailedNodes = curFullNodes.stream()
                            .filter(c -> TaskExecutionResult.Status.failed == c.getData().getExecutionResult().getStatus())
                            .collect(Collectors.toList());
                    // Each failed node is written as orgName:accountNumber, and the entries are
                    // joined by commas. Two failures give "OrgA:1001,OrgB:1002", which fills the
                    // %s of the chosen template.
                    String refineMsg = String.join(",", dependFailedNodes.stream()
                            .map(c -> {
                                Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> info = c.getData().getData();
                                return String.format("%s:%s", info.item2.getData().getName(), info.item1.getData().getNumber());
                            }).collect(Collectors.toList()));
                    String msgTemplate = isValidate ? ResManager.loadKDString("由于下级组织科目（%s）校验失败，当前组织科目失败，请检查校验失败的组织以及科目。", "MeesageConstants_E005", "fi-bd-common", new Object[0]) : ResManager.loadKDString("由于下级组织科目（%s）版本化科目失败，当前组织科目版本化失败，请检查版本化失败的组织以及科目。", "MeesageConstants_E004", "fi-bd-common", new Object[0]);
                    curResult.setFailedMsg(String.format(msgTemplate, refineMsg));
                }else{
                    curResult.setStatus(TaskExecutionResult.Status.skip);
                    curResult.setMsgCode("S001");
                    curResult.setFailedMsg(String.format(BDCommonResource.getMessageConstantsS001Text(), orgDyn.getString("name"), accountNumber));
                }
            }
            return curResult;
        });

        try {
            return new ArrayList<>(taskTreeNode.collect(x -> {
                DependBiTreeNode<AddingAssistAdapter.TaskContext> curNode = (DependBiTreeNode<AddingAssistAdapter.TaskContext>) (Object) x;
                TaskExecutionResult<AccountOrgPairVO> curResult = curNode.getData().getExecutionResult();
                // 调度顺序写入执行结果
                curResult.setScheduleSeq(curNode.getScheduleSeq());

                if (Objects.nonNull(curNode.getProxyNode())) {
                    curResult.setStatus(curNode.getProxyNode().getData().getExecutionResult().getStatus());
                }

                return curResult;
            }));
        } finally {
            // Running in finally, the elapsed time of all three passes is logged even if
            // collection throws.
            LOG.info(String.format("%s collect results cost: %s", AccountVersionSaveExtension.class.getName(), System.currentTimeMillis() - tick));
        }
    }
}
