/*
 * Validates one account/organization pair of the assist-adding task tree and turns the outcome
 * into a TaskExecutionResult for that pair. execute runs validateBeforeExecution, which asks
 * isValidBeforeExecution for a MessageVO. A present message becomes a failed, skipped or delayed
 * result, with failed as the fallback; an empty one lets execute return a plain result for the
 * pair. Every lookup reads the precomputed maps of the shared AssistAddingContext, so that context
 * must be initialized before a task runs. For a delayed pair the task also walks up the task tree
 * to bind a proxy node.
 */
package kd.fi.bd.accversion;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.consts.BDCommonResource;
import kd.fi.bd.enhance.treetask.AddingAssistAdapter.TaskContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.enhance.treetask.ITaskService;
import kd.fi.bd.util.AccountBizCheckUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.MessageVO;
import kd.fi.bd.vo.OrgAccOwnershipVO;
import kd.fi.bd.vo.OrgVO;

public class AccountAddingAssistValidateTaskImpl implements ITaskService<TaskExecutionResult<AccountOrgPairVO>, TaskContext> {

    private static final Log LOG = LogFactory.getLog(AccountAddingAssistValidateTaskImpl.class);

    protected RequestContext requestContext = RequestContext.get();

    public AccountAddingAssistValidateTaskImpl() {
    }

    /**
     * Wraps an exception raised while handling the pair into a failed result tagged with code
     * E004. The message text is built from the exception through BDUtil.buildExceptionMsg and
     * carries the current request's trace id.
     */
    @Override
    public TaskExecutionResult<AccountOrgPairVO> buildExceptionResult(TaskContext taskContext, Exception e) {
        Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> accOrgInfo = taskContext.getData();
        String accNumber = accOrgInfo.item1.getId();
        long orgId = accOrgInfo.item2.getId();
        AccountOrgPairVO pairVO = new AccountOrgPairVO(accNumber, orgId);
        return TaskExecutionResult.failed(pairVO, BDCommonResource.getMessageConstantsE006Text(BDUtil.buildExceptionMsg(e, 20, true), RequestContext.get().getTraceId()),
                "E004");
    }

    /**
     * Produces the E003 fast-fail result for the pair without running any validation, logging the
     * account number and org id first.
     */
    @Override
    public TaskExecutionResult<AccountOrgPairVO> buildFastFailResult(TaskContext taskContext) {
        Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> accOrgInfo = taskContext.getData();
        String accNumber = accOrgInfo.item1.getId();
        long orgId = accOrgInfo.item2.getId();
        AccountOrgPairVO pairVO = new AccountOrgPairVO(accNumber, orgId);
        LOG.info(String.format("AccOrgNodeRecursiveTask execute auto-failed: acc: %s,  org: %s", accNumber, orgId));
        return TaskExecutionResult.fastFail(pairVO, BDCommonResource.getMessageConstantsE003Text(), "E003");
    }

    /**
     * Returns empty when the pair passes validation, and otherwise the final result for it.
     * execute relies on this: only an empty Optional leads to a normal result.
     */
    @Override
    public Optional<TaskExecutionResult<AccountOrgPairVO>> validateBeforeExecution(TaskContext taskContext) {
        Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> data = taskContext.getData();
        BiTreeNode<String, AccountVO> accountNode = data.item1;
        BiTreeNode<Long, OrgVO> orgNode = data.item2;

        AssistAddingContext context = taskContext.getAssistAddingContext();

        Optional<MessageVO> validateMsg = isValidBeforeExecution(accountNode, orgNode, context);
        if (validateMsg.isPresent()) {
            LOG.info(String.format("AccOrgNodeRecursiveTask org : %s, account ：%s, validate msg is : %s", orgNode.getId(), accountNode.getId(), validateMsg.get()));
            if (validateMsg.get().getType() == MessageVO.Type.FAILED) {
                return Optional.of(TaskExecutionResult.failed(new AccountOrgPairVO(accountNode.getId(), orgNode.getId()), validateMsg.get().getName(), validateMsg.get().getCode()));
            }
            if (validateMsg.get().getType() == MessageVO.Type.SKIP) {
                return Optional.of(TaskExecutionResult.skipped(new AccountOrgPairVO(accountNode.getId(), orgNode.getId()), validateMsg.get().getName(), validateMsg.get().getCode()));
            }
            // DELAY means another organization has to add the assist first; the message carries
            // that organization as its proxy org id.
            if (validateMsg.get().getType() == MessageVO.Type.DELAY) {
                DependBiTreeNode<TaskContext> curNode = (DependBiTreeNode<TaskContext>) taskContext.getBindNode();
                // Climbs the task tree from the bound node and stops at the nearest ancestor task
                // on the same account number whose org equals the proxy org. If no ancestor
                // matches, no proxy node is set, but the result is still a delay.
                while (Objects.nonNull(curNode.getParent())) {
                    curNode = (DependBiTreeNode<TaskContext>) curNode.getParent();
                    if (!accountNode.getId().equals(curNode.getData().getAccountNumber())) {
                        continue;
                    }
                    // 上级任务为代理组织上的同一科目时，绑定为代理节点
                    if (validateMsg.get().getProxyOrgId().longValue() != curNode.getData().getOrgId()) {
                        continue;
                    }
                    ((DependBiTreeNode<TaskContext>) taskContext.getBindNode()).setProxyNode(curNode);
                    break;
                }
                return Optional.of(TaskExecutionResult.delay(new AccountOrgPairVO(accountNode.getId(), orgNode.getId()), validateMsg.get().getName(), validateMsg.get().getCode()));
            }
            // 默认情况下为失败 也就是说非指定type的情况下默认走失败
            return Optional.of(TaskExecutionResult.failed(new AccountOrgPairVO(accountNode.getId(), orgNode.getId()), validateMsg.get().getName(), validateMsg.get().getCode()));
        } else {
            LOG.info(String.format("AccOrgNodeRecursiveTask org : %s, account ：%s, validate success", orgNode.getId(), accountNode.getId()));
        }
        return Optional.empty();
    }

    /**
     * The success result is built lazily through orElseGet, so it is created only when validation
     * returns empty.
     */
    @Override
    public TaskExecutionResult<AccountOrgPairVO> execute(TaskContext taskContext) {
        Tuple<BiTreeNode<String, AccountVO>, BiTreeNode<Long, OrgVO>> data = taskContext.getData();
        return validateBeforeExecution(taskContext).orElseGet(() -> {
            BiTreeNode<String, AccountVO> accountNode = data.item1;
            BiTreeNode<Long, OrgVO> orgNode = data.item2;
            return new TaskExecutionResult<>(new AccountOrgPairVO(accountNode.getId(), orgNode.getId()));
        });
    }

    /**
     * The checks run in a fixed order and the first hit wins: the subclass root skip (S006), no
     * latest account on the org (S001), the assist already present (S002), a version start date
     * not before the target date (E001), business data after the date (E002), and finally the
     * delay check for orgs that did not create the account (S004).
     */
    private Optional<MessageVO> isValidBeforeExecution(BiTreeNode<String, AccountVO> accountNode, BiTreeNode<Long, OrgVO> orgNode,
            AssistAddingContext context) {
        // A subclass instance skips the pair when both the account node and the org node are tree
        // roots; an instance of this class itself validates that root pair.
        if (this.getClass() != AccountAddingAssistValidateTaskImpl.class && accountNode.getParent() == null && orgNode.getParent() == null) {
            return Optional.of(MessageVO.of("S006", BDCommonResource.getMeesageConstantsS006Text(), MessageVO.Type.SKIP));
        }
        Date versionDate = context.getVersionDate();

        AccountVO account = accountNode.getData();
        String accountNumber = account.getNumber();
        long orgId = orgNode.getId();
        OrgVO org = orgNode.getData();

        // 前置条件：需要获取该组织下的最新版本的账号
        Optional<DynamicObject> accDyn = getCurrentAccountDynObj(accountNumber, orgId, context);
        if (!accDyn.isPresent()) {
            return Optional.of(MessageVO.of("S001", String.format(BDCommonResource.getMessageConstantsS001Text(), org.getName(), accountNumber), MessageVO.Type.SKIP));
        }
        long accountId = accDyn.get().getLong("id");
        // 存在辅助核算，需要跳过
        boolean isIncludeAssist = isIncludeAssist(orgId, accountNumber, context.getOrgIdAccountIncudeAssistMap());
        if (isIncludeAssist) {
            return Optional.of(MessageVO.of("S002", String.format(BDCommonResource.getMessageConstantsS002Text(), org.getName(), accountNumber), MessageVO.Type.SKIP));
        }
        // 目标版本下的生效日期不能晚于添加辅助核算的生效日期
        boolean isVersionedAfterDate = isVersionAferDate(accDyn.get(), versionDate);
        if (isVersionedAfterDate) {
            return Optional.of(MessageVO.of("E001", BDCommonResource.getMessageConstantsE001Text(), MessageVO.Type.FAILED));
        }
        // 业务日期不得晚于生效日期
        Optional<String> isAfterDateExistsBiz = isBizAfterDate(orgId, accDyn.get().getLong("id"), context);
        if (isAfterDateExistsBiz.isPresent()) {
            return Optional
                    .of(MessageVO.of("E002", BDCommonResource.getMessageConstantsE002Text() + isAfterDateExistsBiz.get(), MessageVO.Type.FAILED));
        }
        // 非创建组织需确定调用个性化操作的组织
        boolean isCreateOrgId = this.isCreateOrgId(accDyn.get(), orgId);
        if (!isCreateOrgId) {
            // Gets the topmost ancestor in the unbroken chain of orgs that can use this account
            // id, or this org itself when its direct parent cannot use it.
            long callPerOrg = getCallPersonalizeOpOrgId(orgNode, accountId, context);
            // orgDyn is read only in the delay branch, where it supplies the proxy org's name for
            // the S004 message.
            DynamicObject orgDyn = context.getOrgIdDynObjMap().get(callPerOrg);
            if (callPerOrg != orgId) {
                // 调用个性化参数为本身的情况下，说明不需要借用父组织添加辅助核算
                // 否则就需要借用父组织添加辅助核算
                return Optional.of(MessageVO.ofDelay("S004", String.format(BDCommonResource.getMessageConstantsS004Text(), org.getName(), accountNumber,
                        orgDyn.getString("name")), callPerOrg));
            }
        }
        return Optional.empty();
    }

    /**
     * Resolves the latest account id for the number on the org through the context, then the
     * loaded DynamicObject for that id. The result is empty when the org or the number has no
     * entry.
     */
    protected Optional<DynamicObject> getCurrentAccountDynObj(String accountNumber, Long orgId, AssistAddingContext context) {
        Optional<Long> accountId = context.tryGetAccountIdByOrgAndAccNum(orgId, accountNumber);
        if (!accountId.isPresent()) {
            return Optional.empty();
        }
        return Optional.of(context.getAccountIdDynObjMap().get(accountId.get()));
    }

    /**
     * A missing org or a missing number counts as not including the assist, so the pair goes on to
     * the date checks.
     */
    private boolean isIncludeAssist(long orgId, String accountNumber, Map<Long, Map<String, Boolean>> orgIdAccountIncudeAssistMap) {
        Map<String, Boolean> numberResultMap = orgIdAccountIncudeAssistMap.get(orgId);
        if (numberResultMap == null) {
            return false;
        }
        return numberResultMap.getOrDefault(accountNumber, false);
    }

    private boolean isVersionAferDate(DynamicObject accountDynObj, Date versionDate) {
        return accountDynObj.getDate("startdate").compareTo(versionDate) >= 0;
    }

    /**
     * Looks up the business type that batchCheckAfterSpecificDate recorded for the org/account
     * cell. Null, zero or a negative value means no blocking business data. A positive value is
     * expanded by BizType.withTypes, and the type descriptions are joined with a full-width comma.
     */
    private Optional<String> isBizAfterDate(long orgId, long accountId, AssistAddingContext context) {
        Integer bizType = context.getOrgIdAccountIdBizTable().get(orgId, accountId);
        if (bizType != null && bizType > 0) {
            return Optional.of(AccountBizCheckUtil.BizType.withTypes(bizType).stream().map(AccountBizCheckUtil.BizType::getDesc)
                    .collect(Collectors.joining("，")));
        }
        return Optional.empty();
    }

    /**
     * True when the org using the account is the one recorded in the account's createorg_id.
     */
    private boolean isCreateOrgId(DynamicObject accountDynObj, long useOrgId) {
        return accountDynObj.getLong("createorg_id") == useOrgId;
    }

    /**
     * Example: org C sits under B, which sits under A, and the account id is usable on both B and
     * A. The list becomes [B, A] and A is returned. If B cannot use the account, the list stays
     * empty and C's own id is returned.
     */
    private long getCallPersonalizeOpOrgId(BiTreeNode<Long, OrgVO> orgNode, long accountId, AssistAddingContext context) {
        List<Long> parentUseOrgIdList = new ArrayList<>(10);
        getParentUseOrgIdList(orgNode, accountId, context, parentUseOrgIdList);
        if (parentUseOrgIdList.isEmpty()) {
            return orgNode.getId();
        }
        return parentUseOrgIdList.get(parentUseOrgIdList.size() - 1);
    }

    // 自下而上收集连续可使用该科目的上级组织
    private void getParentUseOrgIdList(BiTreeNode<Long, OrgVO> sonNode, long accountId, AssistAddingContext context, List<Long> parentUseOrgIdList) {
        // Recurses upward and stops at the first ancestor that cannot use the account, so orgs
        // above such a gap are never added. The list ends with the highest org reached.
        BiTreeNode<Long, OrgVO> parent = sonNode.getParent();
        if (parent != null) {
            boolean accountUseableOnOrg = isAccountUseableOnOrg(accountId, parent.getId(), context);
            if (!accountUseableOnOrg) {
                return;
            }
            parentUseOrgIdList.add(parent.getId());
            getParentUseOrgIdList(parent, accountId, context, parentUseOrgIdList);
        }
    }

    /**
     * An account counts as usable on an org when its id appears among that org's latest account
     * ids per number. An org absent from the ownership map cannot use it.
     */
    protected boolean isAccountUseableOnOrg(long accountId, long orgId, AssistAddingContext context) {
        OrgAccOwnershipVO ownershipVO = context.getOrgAccNumberShip().get(orgId);
        if (Objects.isNull(ownershipVO)) {
            return false;
        }
        Map<String, Long> accountNumberIdMap = ownershipVO.getNumberLatestAccId();
        return (accountNumberIdMap).containsValue(accountId);
    }

}
