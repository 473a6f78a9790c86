/*
 * Collects the execute params for a root org and one relation master: the root's own param, plus
 * one for each accounting-view subordinate that can use the relation. It then builds the virtual
 * org tree from exactly those orgs. The params are fixed at construction. Executors walk the tree
 * level by level, look up each org's param and store each org's result in a concurrent map that is
 * read afterwards. The optional task ID is carried along for progress counting.
 */
package kd.fi.bd.accounttableref;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.BDUtil;

/**
 * 虚拟组织下组织启用/反启用批量执行入参：根组织及其下级中可使用该科目表版本化的组织
 */
public class VirtualOrgExcuteParam {

    private final long rootOrgId;

    private final long accountTableRefMasterId;

    private final String taskId;

    /**
     * Built once before execution and only read afterwards, so pool threads may read it freely.
     */
    private final Map<Long, SingleOrgExcuteParam> orgParams;

    /**
     * Concurrent because results of sibling orgs are written from several pool threads.
     */
    private final Map<Long, SingleOrgExcuteResult> orgResults = new ConcurrentHashMap<>(16);

    private final OrgStructure orgStructure;

    /**
     * @param rootOrgId 根组织
     * @param accountTableRefMasterId 科目表版本化主数据ID
     * @param excuteDate 启用日期
     * @param disableParam 反启用参数，启用时为null
     * @param taskId 后台任务ID，用于记录执行进度，可为空
     */
    public VirtualOrgExcuteParam(long rootOrgId, long accountTableRefMasterId, Date excuteDate, DisableParam disableParam, String taskId) {
        this.rootOrgId = rootOrgId;
        this.accountTableRefMasterId = accountTableRefMasterId;
        this.taskId = taskId;
        // The root is skipped in the loop below if it is listed here, because its param is built
        // first, without the usage-right filter.
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(BDUtil.ORG_VIEW_ACCOUNTING, Collections.singletonList(rootOrgId), true);
        // Insertion order keeps the root first, then the subordinates in the order returned. The
        // +1 leaves room for the root.
        Map<Long, SingleOrgExcuteParam> params = new LinkedHashMap<>(orgIds.size() + 1);
        // The root always takes part, so an org without usage right still gets its own failure.
        params.put(rootOrgId, SingleOrgExcuteParam.create(rootOrgId, excuteDate, accountTableRefMasterId, disableParam));
        for (Long orgId : orgIds) {
            if (orgId == rootOrgId) {
                continue;
            }
            DynamicObject usableDO = SingleOrgExcuteParam.loadUsableDO(orgId, accountTableRefMasterId);
            // Subordinates without usage right of the relation are left out of the batch.
            if (!Objects.isNull(usableDO)) {
                // A subordinate whose usable relation is dated apart from the execute date still
                // joins, but its param carries a null relation.
                params.put(orgId, SingleOrgExcuteParam.create(orgId, excuteDate, accountTableRefMasterId, usableDO, disableParam));
            }
        }
        this.orgParams = Collections.unmodifiableMap(params);
        // The tree is built from exactly the orgs that have a param, so each node's org can be
        // looked up with getOrgParam.
        this.orgStructure = new OrgStructure(rootOrgId, params.keySet());
    }

    public long getRootOrgId() {
        return rootOrgId;
    }

    public long getAccountTableRefMasterId() {
        return accountTableRefMasterId;
    }

    public String getTaskId() {
        return taskId;
    }

    public OrgStructure getOrgStructure() {
        return orgStructure;
    }

    public SingleOrgExcuteParam getOrgParam(long orgId) {
        return orgParams.get(orgId);
    }

    public Collection<SingleOrgExcuteParam> getOrgParams() {
        return orgParams.values();
    }

    /**
     * Null until a result for that org has been put.
     */
    public SingleOrgExcuteResult getOrgResult(long orgId) {
        return orgResults.get(orgId);
    }

    public Map<Long, SingleOrgExcuteResult> getOrgResults() {
        return orgResults;
    }

    public void putAllOrgResults(Map<Long, SingleOrgExcuteResult> results) {
        orgResults.putAll(results);
    }
}
