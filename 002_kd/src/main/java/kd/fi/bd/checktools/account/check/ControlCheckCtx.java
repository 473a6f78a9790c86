/*
 * Holds the state shared by the check items that run on one account table: the table id, a cache
 * of organization rows for this context, and a list of task results. Both collections are
 * thread-safe, so check items may look up organizations and add results from several threads.
 */
package kd.fi.bd.checktools.account.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;

/**
 * 科目检查上下文：被检查的科目表、组织信息缓存及检查结果
 */
public class ControlCheckCtx {

    private final long accountTableId;

    private final Map<Long, Optional<DynamicObject>> orgCache = new ConcurrentHashMap<>(16);

    private final List<TaskExecutionResult<AccountOrgPairVO>> taskExecutionResults = Collections.synchronizedList(new ArrayList<>(16));

    public ControlCheckCtx(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    /**
     * 组织（名称、编码），不存在时为null
     */
    public DynamicObject getOrgById(long orgId) {
        // The Optional wrapper lets a missing organization be cached as well, because
        // computeIfAbsent stores no mapping for a null value. Without it, every lookup of an
        // unknown id would query bos_org again; with it, only the first lookup of an id queries.
        return orgCache.computeIfAbsent(orgId,
                k -> Optional.ofNullable(QueryServiceHelper.queryOne("bos_org", "id,name,number", new QFilter("id", "=", k).toArray())))
                .orElse(null);
    }

    public void addTaskExecutionResult(TaskExecutionResult<AccountOrgPairVO> result) {
        taskExecutionResults.add(result);
    }

    public List<TaskExecutionResult<AccountOrgPairVO>> getTaskExecutionResults() {
        // Returns the live synchronized list, not a copy, so iterating it while other threads add
        // to it needs a lock on the list.
        return taskExecutionResults;
    }
}
