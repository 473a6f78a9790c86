/*
 * Enables or disables one account table reference for every organisation in a tree, walking the
 * tree level by level. Enabling goes from the deepest level up, and a parent is enabled only when
 * all its children succeeded. Disabling goes from the root down, and the children of a parent that
 * failed get failure results without running. Children of a node run in parallel on a shared
 * thread pool, while nodes and levels run one after another. Per-org results build up in the
 * parameter's result map, keyed by org id, which lets a later level reuse an org's earlier result,
 * and each processed org bumps a progress counter when a task id is given.
 */
package kd.fi.bd.accounttableref;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.bd.util.QFBuilder;

/**
 * 虚拟组织下组织启用/反启用批量执行
 */
public class VirtualOrgExcutor {

    private VirtualOrgExcutor() {
    }

    /**
     * The instance holds no state; all per-run state lives in the VirtualOrgExcuteParam passed to
     * each call.
     */
    private static final VirtualOrgExcutor INSTANCE = new VirtualOrgExcutor();

    public static VirtualOrgExcutor getInstance() {
        return INSTANCE;
    }

    private static final Log LOGGER = LogFactory.getLog(VirtualOrgExcutor.class);

    /**
     * Static pool shared by every enable and disable call on this class; only child-org tasks are
     * submitted to it.
     */
    private static final ThreadPool THREAD_POOLS = ThreadPools
            .newCachedThreadPool(VirtualOrgExcutor.class.getName(), 0, 5);

    /**
     * 批量启用
     *
     * @param virtualOrgExcuteParam 虚拟组织下组织启用/反启用批量执行入参
     * @return 执行结果
     */
    public List<SingleOrgExcuteResult> enable(VirtualOrgExcuteParam virtualOrgExcuteParam) {
        long accountTableRefMasterId = virtualOrgExcuteParam.getAccountTableRefMasterId();
        // Fails fast when the reference master record is gone, before any org is touched.
        if (!QueryServiceHelper.exists("bd_accounttableref", accountTableRefMasterId)) {
            throw new KDBizException(String
                    .format(ResManager.loadKDString("当前ID:%s对应的科目表版本化基础资料已经不存在，数据可能被删除",
                            "VirtualOrgExcutor_0", "fi-bd-common"), accountTableRefMasterId));
        }
        //查询当前组织下所有上级组织
        List<Long> allSuperiorOrgs = OrgUnitServiceHelper
                .getAllSuperiorOrgs("10", virtualOrgExcuteParam.getRootOrgId());
        //是否已经存在上级已启用的数据
        QFBuilder qfBuilder = new QFBuilder("accountref.masterid", "=",
                accountTableRefMasterId);
        // Looks for a status "C" record of this reference on any superior of the root org; if one
        // exists the whole batch is refused.
        qfBuilder.add("org", "in", allSuperiorOrgs);
        qfBuilder.add("enablestatus", "=", "C");
        if (QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
            throw new KDBizException(ResManager.loadKDString("当前组织存在上级组织已启用该对照关系，该组织及其下级不能启用",
                    "VirtualOrgExcutor_1", "fi-bd-common"));
        }
        //设置任务执行总数
        setTaskTotal(virtualOrgExcuteParam);
        //虚拟组织下组织树结构
        OrgStructure orgStructure = virtualOrgExcuteParam.getOrgStructure();
        //按照组织树结构，从下往上级别一层层执行批量启用
        int maxLevel = orgStructure.getMaxLevel();
        // Going from maxLevel down to 0 handles children before parents. An org that was a parent
        // at a deeper level already has its result stored when it shows up as a child one level
        // up.
        for (int i = maxLevel; i >= 0; i--) {
            List<OrgNode> nodes = orgStructure.getNodesWithLevel(i);
            for (OrgNode node : nodes) {
                // Results are merged into the shared map after each node, so nodes handled later
                // in this loop see them.
                virtualOrgExcuteParam.putAllOrgResults(singleOrgNodeEnable(node, virtualOrgExcuteParam));
            }
        }
        Collection<SingleOrgExcuteResult> allResults = virtualOrgExcuteParam.getOrgResults().values();
        return new ArrayList<>(allResults);
    }

    /**
     * 单个虚拟组织下组织节点执行批量启用
     *
     * @param node                  组织节点
     * @param virtualOrgExcuteParam 虚拟组织下组织启用/反启用批量执行入参
     * @return 节点执行情况 map key-orgid value-执行结果
     */
    private Map<Long, SingleOrgExcuteResult> singleOrgNodeEnable(OrgNode node,
            VirtualOrgExcuteParam virtualOrgExcuteParam) {
        long parentOrgId = node.getParentOrgId();
        List<Long> childOrgIds = node.getChildOrgIds();
        // Sized for every child plus the parent entry added at the end.
        Map<Long, SingleOrgExcuteResult> singleNodeResults = new HashMap<>(childOrgIds.size() + 1);
        SingleOrgExcuteResult parentResult;
        //子组织为空直接执行父组织
        if (CollectionUtils.isEmpty(childOrgIds)) {
            // A node with no children simply enables its parent org.
            parentResult = singleOrgExcuteEnable(virtualOrgExcuteParam.getOrgParam(parentOrgId));
        } else {
            boolean allChildResult = true;
            //执行子组织并行启用
            Map<Long, Future<SingleOrgExcuteResult>> childResults = new HashMap<>(childOrgIds.size());
            for (Long childOrgId : childOrgIds) {
                //从组织结果里取出子组织执行结果
                SingleOrgExcuteResult childOrgResult = virtualOrgExcuteParam.getOrgResult(childOrgId);
                //为空则需要本次启用执行，如果是上一层已经加入组织执行结果直接累加启用结果
                if (Objects.isNull(childOrgResult)) {
                    // Only children without a stored result are submitted; each runs
                    // singleOrgExcuteEnable on the pool.
                    childResults.put(childOrgId,
                            THREAD_POOLS.submit(() -> singleOrgExcuteEnable(virtualOrgExcuteParam.getOrgParam(childOrgId))));
                } else {
                    // A child already processed at a deeper level only adds its success flag; it
                    // is not put in this node's map or counted again.
                    allChildResult &= childOrgResult.getCommonResult().isSuccess();
                }
            }
            for (Map.Entry<Long, Future<SingleOrgExcuteResult>> entry : childResults.entrySet()) {
                try {
                    // get blocks until that child finishes. A child failing with anything other
                    // than KDBizException surfaces here and aborts the whole batch with
                    // THREAD_POOL_EXECUTION.
                    SingleOrgExcuteResult childOrgResult = entry.getValue().get();
                    allChildResult &= childOrgResult.getCommonResult().isSuccess();
                    singleNodeResults.put(entry.getKey(), childOrgResult);
                    //已执行计数+1
                    addOneExcutedOrg(virtualOrgExcuteParam);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                    throw new KDException(e, new ErrorCode("THREAD_POOL_EXECUTION",
                            ResManager.loadKDString("线程异常，请联系开发排查。", "VirtualOrgExcutor_2", "fi-bd-common")));
                }
            }
            //所有子组织都启用成功了才可以启用父组织
            if (allChildResult) {
                parentResult = singleOrgExcuteEnable(virtualOrgExcuteParam.getOrgParam(parentOrgId));
            } else {
                parentResult = createFailResult(virtualOrgExcuteParam.getOrgParam(parentOrgId),
                        ResManager.loadKDString("下级组织存在启用失败。", "VirtualOrgExcutor_3", "fi-bd-common"));
            }
        }
        // The parent is counted once per node whether it ran or was given a failure result.
        addOneExcutedOrg(virtualOrgExcuteParam);
        singleNodeResults.put(parentOrgId, parentResult);
        return singleNodeResults;
    }

    /**
     * 批量反启用
     *
     * @param virtualOrgExcuteParam 虚拟组织下组织启用/反启用批量执行入参
     * @return 执行结果
     */
    public List<SingleOrgExcuteResult> disable(VirtualOrgExcuteParam virtualOrgExcuteParam) {
        long accountTableRefMasterId = virtualOrgExcuteParam.getAccountTableRefMasterId();
        if (!QueryServiceHelper.exists("bd_accounttableref", accountTableRefMasterId)) {
            throw new KDBizException(String
                    .format(ResManager.loadKDString("当前ID:%s对应的科目表版本化基础资料已经不存在，数据可能被删除",
                            "VirtualOrgExcutor_0", "fi-bd-common"), accountTableRefMasterId));
        }
        List<Long> allSuperiorOrgs = OrgUnitServiceHelper
                .getAllSuperiorOrgs("10", virtualOrgExcuteParam.getRootOrgId());
        QFBuilder qfBuilder = new QFBuilder("accountref.masterid", "=",
                accountTableRefMasterId);
        qfBuilder.add("org", "in", allSuperiorOrgs);
        qfBuilder.add("enablestatus", "=", "C");
        // Same lookup as in enable: a status "C" record on any superior org of the root blocks the
        // batch.
        if (QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
            throw new KDBizException(
                    ResManager.loadKDString("当前组织存在上级组织还未反启用该对照关系，该组织及其下级不能反启用", "VirtualOrgExcutor_4",
                            "fi-bd-common"));
        }
        //设置任务执行总数
        setTaskTotal(virtualOrgExcuteParam);
        OrgStructure orgStructure = virtualOrgExcuteParam.getOrgStructure();
        //按照组织树结构，从上往下级别一层层执行批量反启用
        int maxLevel = orgStructure.getMaxLevel();
        // Going from level 0 upward handles parents before their children.
        for (int i = 0; i <= maxLevel; i++) {
            List<OrgNode> nodes = orgStructure.getNodesWithLevel(i);
            for (OrgNode node : nodes) {
                virtualOrgExcuteParam.putAllOrgResults(singleOrgNodeDisable(node, virtualOrgExcuteParam));
            }
        }
        Collection<SingleOrgExcuteResult> allResults = virtualOrgExcuteParam.getOrgResults().values();
        return new ArrayList<>(allResults);
    }

    /**
     * 单个虚拟组织下组织节点执行批量反启用
     *
     * @param node                  组织节点
     * @param virtualOrgExcuteParam 虚拟组织下组织启用/反启用批量执行入参
     * @return 节点执行情况 map key-orgid value-执行结果
     */
    private Map<Long, SingleOrgExcuteResult> singleOrgNodeDisable(OrgNode node,
            VirtualOrgExcuteParam virtualOrgExcuteParam) {
        long parentOrgId = node.getParentOrgId();
        List<Long> childOrgIds = node.getChildOrgIds();
        Map<Long, SingleOrgExcuteResult> singleNodeResults = new HashMap<>(childOrgIds.size() + 1);
        // An org that was a child at the previous level already has a result here and is neither
        // rerun nor counted again.
        SingleOrgExcuteResult parentResult = virtualOrgExcuteParam.getOrgResult(parentOrgId);
        //如果父组织已经在组织执行结果，直接累加执行结果，否则执行反启用父组织
        if (Objects.isNull(parentResult)) {
            parentResult = singleOrgExcuteDisable(virtualOrgExcuteParam.getOrgParam(parentOrgId));
            singleNodeResults.put(parentOrgId, parentResult);
            addOneExcutedOrg(virtualOrgExcuteParam);
        }
        //没有下级，直接返回
        if (CollectionUtils.isEmpty(childOrgIds)) return singleNodeResults;
        // A failed parent gives each child a failure result without running it. Those children are
        // then stored, so when they are parents at the next level their failure spreads to their
        // own children.
        if (!parentResult.getCommonResult().isSuccess()) {
            for (Long childOrgId : childOrgIds) {
                singleNodeResults.put(childOrgId, createFailResult(virtualOrgExcuteParam.getOrgParam(childOrgId),
                        ResManager.loadKDString("上级组织反启用失败！", "VirtualOrgExcutor_5", "fi-bd-common")));
                addOneExcutedOrg(virtualOrgExcuteParam);
            }
        } else {
            //子组织并行执行反启用
            Map<Long, Future<SingleOrgExcuteResult>> childResults = new HashMap<>(childOrgIds.size());
            // Unlike enable, every child is submitted here, with no check for an earlier result.
            for (Long childOrgId : childOrgIds) {
                childResults.put(childOrgId,
                        THREAD_POOLS.submit(() -> singleOrgExcuteDisable(virtualOrgExcuteParam.getOrgParam(childOrgId))));
            }
            for (Map.Entry<Long, Future<SingleOrgExcuteResult>> entry : childResults.entrySet()) {
                try {
                    // Any exception from a child task, including interruption, stops the whole
                    // batch with THREAD_POOL_EXECUTION.
                    SingleOrgExcuteResult singleOrgExcuteResult = entry.getValue().get();
                    singleNodeResults.put(entry.getKey(), singleOrgExcuteResult);
                    addOneExcutedOrg(virtualOrgExcuteParam);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                    throw new KDException(e, new ErrorCode("THREAD_POOL_EXECUTION",
                            ResManager.loadKDString("线程异常，请联系开发排查。", "VirtualOrgExcutor_2", "fi-bd-common")));
                }
            }
        }
        return singleNodeResults;
    }

    /**
     * 执行单个组织的反启用
     *
     * @param excuteParam 单个组织反启用执行入参
     * @return 执行结果
     */
    private static SingleOrgExcuteResult singleOrgExcuteDisable(SingleOrgExcuteParam excuteParam) {
        // Only KDBizException becomes a failure result; other runtime exceptions propagate, and
        // inside a pool task they reach the caller through Future.get.
        try {
            return SingleOrgExcutor.getInstance().disable(excuteParam);
        } catch (KDBizException e) {
            LOGGER.error(e);
            return createFailResult(excuteParam, e.getMessage());
        }
    }

    /**
     * 执行单个组织的启用
     *
     * @param excuteParam 单个组织启用执行入参
     * @return 执行结果
     */
    private static SingleOrgExcuteResult singleOrgExcuteEnable(SingleOrgExcuteParam excuteParam) {
        // Same conversion as the disable wrapper: a business exception becomes a failed result
        // carrying its message, and other exceptions propagate.
        try {
            return SingleOrgExcutor.getInstance().enable(excuteParam);
        } catch (KDBizException e) {
            LOGGER.error(e);
            return createFailResult(excuteParam, e.getMessage());
        }
    }

    /**
     * 创建执行失败的执行结果
     *
     * @param param 单个组织执行参数
     * @param msg   错误信息
     * @return 执行结果
     */
    private static SingleOrgExcuteResult createFailResult(SingleOrgExcuteParam param, String msg) {
        // The result is built from the org's parameter, so failures still name the org they belong
        // to.
        SingleOrgExcuteResult excuteResult = new SingleOrgExcuteResult(param);
        excuteResult.getCommonResult().addMsg(msg);
        excuteResult.getCommonResult().setSuccess(false);
        return excuteResult;
    }

    private static void addOneExcutedOrg(VirtualOrgExcuteParam virtualOrgExcuteParam) {
        String taskId = virtualOrgExcuteParam.getTaskId();
        // With a blank task id, progress tracking is skipped and only results are returned.
        if (StringUtils.isNotBlank(taskId)) {
            AccountTableRefTaskHelper.addExcutedCount(taskId, 1);
        }
    }

    private static void setTaskTotal(VirtualOrgExcuteParam virtualOrgExcuteParam) {
        String taskId = virtualOrgExcuteParam.getTaskId();
        if (StringUtils.isNotBlank(taskId)) {
            // The total counts every org parameter, which matches the executed count when each org
            // is processed once.
            AccountTableRefTaskHelper.setTotalCount(taskId, virtualOrgExcuteParam.getOrgParams().size());
        }
    }

}
