/*
 * Assigns accounts down an organization tree while holding a lock entry in the "gl" app cache, so
 * a second run on the same key backs off with the holder's message. handle() takes the lock, opens
 * the operation log, starts doAssign at the use org and, in a finally step, refreshes use ranges
 * and removes the lock entries. doAssign builds a parent context for an org, logs the org and
 * account tree structure, then runs the full assigner chain for every child in parallel on a
 * shared pool. It waits for all of them and recurses depth-first into the children that did not
 * fail. Child failures are collected in the shared context's error-message set and in
 * doNotAssignOrgs.
 */
package kd.fi.bd.formplugin.bdctrl.assign;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.vo.AssignOrgTreeNode;

public class AssignHandle {

    private final static Log logger = LogFactory.getLog(AssignHandle.class);

    private AssignCtx ctx;
    private IFormView view;

    /**
     * Pool size equals the processor count, and the static pool is shared by every AssignHandle
     * instance, so concurrent runs compete for the same threads.
     */
    private final static int PARALLELISM = Runtime.getRuntime().availableProcessors();
    private final static ThreadPool threadPool =
            ThreadPools.newFixedThreadPool("fi/bd/AssignHandle", PARALLELISM);

    /**
     * Children whose assignment threw; doAssign skips them when recursing, so a failed org's whole
     * subtree is never visited.
     */
    private Set<Long> doNotAssignOrgs;

    /**
     * Both the lock flag and its message are stored in the "gl" cache under this key, the message
     * with "msg" appended.
     */
    private String lockKey;

    public AssignHandle(AssignCtx accountAssignCtx, IFormView view) {
        this.ctx = accountAssignCtx;
        this.view = view;
        // written concurrently by the child assignment threads
        this.doNotAssignOrgs = ConcurrentHashMap.newKeySet(10);

        // Without a form view the key is derived from the account table id; with a view it is read
        // from the page cache entry "lockKey".
        if (view == null) {
            lockKey = "assignlock" + accountAssignCtx.getAccountTableId();
        } else {
            lockKey = view.getPageCache().get("lockKey");
            // Stores the data ids as JSON under the page id plus "asignedDatas", so the form can
            // read which data this run assigns.
            view.getPageCache().put(view.getPageId() + "asignedDatas",
                SerializationUtils.toJsonString(ctx.getDataIDs()));
        }
    }

    /**
     * Returns success, or locking when another run holds the key. Any exception is logged, written
     * to the operation log and rethrown as a KDBizException carrying only its message.
     */
    public AssignResult handle() {
        AssignResult assignResult = new AssignResult(AssignResult.ResultType.success);
        try {
            // Only a cached value equal to the name of AssignLockType.lock counts as held; a
            // missing entry lets the run proceed.
            String lock = AppCache.get("gl").get(lockKey, String.class);
            if (null != lock && AssignLockType.lock.name().equals(lock)) {
                // Returns the message the lock holder stored, which names the user who started
                // that run.
                assignResult.getMsgs().add(AppCache.get("gl").get(lockKey + "msg", String.class));
                assignResult.setResultType(AssignResult.ResultType.locking);
                return assignResult;
            }

            String lockMsg = String.format(ResManager.loadKDString("%s正在分配或取消分配中，请等待操作结束再进行分配",
                "AssignHandle_22", "fi-bd-formplugin", new Object[0]), RequestContext.get().getUserName());

            // The lock and its message are written before any work starts, so a run arriving
            // meanwhile sees them.
            AppCache.get("gl").put(lockKey, AssignLockType.lock);

            AppCache.get("gl").put(lockKey + "msg", lockMsg);

            // The raw log records the use org, the ASSIGN operation type, the account table and
            // the data ids; the org ids are added to it next.
            AccountOperationLogUtil.initRawOperationLog(ctx.getUseOrgid(), AccountOperationType.ASSIGN,
                ctx.getAccountTableId(), new HashSet<>(ctx.getDataIDs()));

            AccountOperationLogUtil
                    .setOperationLog(operationLog -> operationLog.setOrgIds(new HashSet<>(ctx.getOrgIds())));

            // 分配逻辑入口
            doAssign(ctx.getUseOrgid());

            // A non-empty error set means at least one child org failed, and the log is then
            // marked with the failure text; otherwise it is persisted with an empty string.
            AccountOperationLogUtil.persistLog(ctx.getAcctCheckErrMsg().size() > 0
                    ? ResManager.loadKDString("失败", "AssignHandle_", "fi-bd-formplugin", new Object[0]) : "");

        } catch (Exception e) {
            logger.error(e);
            // Persisting the stack trace here keeps the failure in the operation log even though
            // the exception is rethrown.
            AccountOperationLogUtil
                    .persistLog(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(new ErrorCode("common", "%s"), new Object[] {e.getMessage()});
        } finally {
            // Runs on success and on failure, so the use-range cache is refreshed and the lock
            // entries are released either way; a caller that found another run's lock leaves it.
            if (AssignResult.ResultType.locking != assignResult.getResultType()) {
                refreshBaseDataUseRange();
            }
        }
        return assignResult;
    }

    /**
     * Runs only the two parent-building assigners with no parent context. The returned context is
     * handed to each child's assigner in doAssign.
     */
    private OrgSingleAssignCtx buildAssignCtx(Long orgId) throws Exception {
        OrgSingleAssignCtx curAssignCtx = new OrgSingleAssignCtx(ctx);

        curAssignCtx.setUseOrgid(orgId);

        AccountAssigner accountAssigner = new AccountAssigner(curAssignCtx, null);

        IAccountAssign accountAssign = new BuildOrgAcctParentAndOtherParentsAssign();

        accountAssign.setNextAssigner(new BuildOrgAcctParents());

        accountAssigner.setAccountAssign(accountAssign);

        accountAssigner.assign();

        return curAssignCtx;
    }

    /**
     * Expects orgId to be a key of the org tree map. With no children the latch starts at zero,
     * await returns at once and the recursion stops there.
     */
    private void doAssign(Long orgId) throws Exception {

        OrgSingleAssignCtx pAssignCtx = buildAssignCtx(orgId);

        Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap = ctx.getAssignOrgTreeNodeMap();

        AssignOrgTreeNode assignOrgTreeNode = assignOrgTreeNodeMap.get(orgId);

        Set<Long> childIds = assignOrgTreeNode.getChildIds();

        CountDownLatch cdl = new CountDownLatch(childIds.size());

        // Called on every recursion level, so the org names are queried again and both trees are
        // logged again for each org visited.
        processExplain(assignOrgTreeNodeMap, orgId);

        // The request id is read on the calling thread and set on each worker, so the workers'
        // requests carry the same id.
        final String requestId = RequestContext.getOrCreate().getRequestId();

        for (Long childId : childIds) {

            threadPool.execute(() -> {

                try {

                    RequestContext.getOrCreate().setRequestId(requestId);

                    OrgSingleAssignCtx childSingleAssignCtx = new OrgSingleAssignCtx(ctx);
                    childSingleAssignCtx.setUseOrgid(childId);

                    IAccountAssign accountAssign = new BuildOrgAcctParentAndOtherParentsAssign();

                    // Unlike buildAssignCtx, the child chain adds the steps that remove
                    // already-assigned accounts, check versions, check same-number accounts
                    // created by the org, and build the executor.
                    accountAssign.setNextAssigner(new BuildOrgAcctParents())
                            .setNextAssigner(new RemoveAlreadyAssignAcctId())
                            .setNextAssigner(new CheckOpAcctVersioned())
                            .setNextAssigner(new CheckOorgCreateSameAcctByNum())
                            .setNextAssigner(new MakeAssignExcuter());

                    // Passing the parent context lets the child's assigners use what
                    // buildAssignCtx built for the parent org.
                    AccountAssigner accountAssigner = new AccountAssigner(childSingleAssignCtx, pAssignCtx);

                    accountAssigner.setAccountAssign(accountAssign);

                    accountAssigner.assign();

                } catch (Exception e) {

                    logger.error(e);

                    // Error messages from all worker threads go into the one set on the shared
                    // context, which later decides the log status and the page message.
                    ctx.getAcctCheckErrMsg().add(e.getMessage());

                    logger.error(e.getMessage());

                    doNotAssignOrgs.add(childId);

                } finally {
                    // Counting down in finally releases the waiting thread even when a child
                    // fails.
                    cdl.countDown();
                }
            });
        }

        try {

            cdl.await();

        } catch (InterruptedException e) {

            ctx.getAcctCheckErrMsg().add(e.getMessage());

            logger.error(e.getMessage());

            throw new KDBizException(new ErrorCode("common", "%s"), new Object[] {e.getMessage()});
        }

        // Recursion starts only after every sibling finishes. Example: root A has children B and
        // C. B and C are assigned in parallel, then doAssign(B) assigns B's children, then
        // doAssign(C) assigns C's children. A child listed in doNotAssignOrgs is skipped.
        for (Long childId : childIds) {
            if (!doNotAssignOrgs.contains(childId)) {
                doAssign(childId);
            }
        }
    }

    /**
     * 分配模拟说明
     * 
     * @param assignOrgTreeNodeMap
     * @param rootId
     */
    private void processExplain(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap, Long rootId) {

        orgTreeStructureExplain(assignOrgTreeNodeMap, rootId);

        acctTreeStructureExplain();
    }

    /**
     * 科目树模拟说明
     */
    private void acctTreeStructureExplain() {

        // Top-level accounts are the entries with an empty parent number. They are logged first,
        // then each level below them.
        Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap = ctx.getAssignAcctountNumTreeNodeMap();

        List<String> acctNumbers = accountNumTreeNodeMap.entrySet().stream()
            .filter(e -> StringUtils.isEmpty(e.getValue().getPnumber())).map(x -> x.getValue().getNumber())
            .collect(() -> new ArrayList<>(10), (r, x) -> r.add(x), (left, right) -> left.addAll(right));

        explainTopAccts(acctNumbers);
        recuExplainChild(acctNumbers, accountNumTreeNodeMap);
    }

    /**
     * First logs each account together with its direct children, then descends. This assumes every
     * child number is also a key of the map.
     */
    private void recuExplainChild(Collection<String> acctNumbers,
        Map<String, AssignAccountNumTreeNode> accountNumTreeNodeMap) {

        for (String acctNumber : acctNumbers) {
            AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap.get(acctNumber);
            Set<String> childNumbers = assignAccountNumTreeNode.getChildNumbers();
            explainAcctAndSubAccts(acctNumber, childNumbers);
        }

        for (String acctNumber : acctNumbers) {
            AssignAccountNumTreeNode assignAccountNumTreeNode = accountNumTreeNodeMap.get(acctNumber);
            Set<String> childNumbers = assignAccountNumTreeNode.getChildNumbers();
            recuExplainChild(childNumbers, accountNumTreeNodeMap);
        }
    }

    private void explainTopAccts(List<String> acctNumbers) {
        explainAcctAndSubAccts("", acctNumbers);
    }

    /**
     * Example: parent "1001" with children "100101" and "100102" gives "pacctnumber :
     * 1001;acctNumber : 100101,acctNumber : 100102;", because the trailing comma is replaced by a
     * semicolon. An empty parent starts the line as the top level, and a null or empty child set
     * gives "no child".
     */
    private void explainAcctAndSubAccts(String parentAcct, Collection<String> acctNumbers) {

        StringBuilder acctNumExplainBuilder = new StringBuilder();
        if (StringUtils.isEmpty(parentAcct)) {
            acctNumExplainBuilder.append("top level acct : ");
        } else {
            acctNumExplainBuilder.append("pacctnumber : ").append(parentAcct).append(";");
        }

        if (null != acctNumbers && !acctNumbers.isEmpty()) {
            for (String acctNum : acctNumbers) {
                acctNumExplainBuilder.append("acctNumber : ").append(acctNum).append(",");
            }
            if (acctNumExplainBuilder.length() > 0) {
                acctNumExplainBuilder.deleteCharAt(acctNumExplainBuilder.length() - 1).append(";");
            }
        } else {
            acctNumExplainBuilder.append("no child");
        }
        logger.info(acctNumExplainBuilder.toString());
    }

    /**
     * 组织树结构模拟说明
     * 
     * @param assignOrgTreeNodeMap
     * @param orgId
     */
    private void orgTreeStructureExplain(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap, Long orgId) {

        // The root is logged with parent id 0; unless the name map has an org with id 0, its
        // parent name prints as null. The names found are also merged into the shared context.
        Map<Long, String> orgNameMap = new HashMap<>(assignOrgTreeNodeMap.size());

        buildOrgIdNameMap(assignOrgTreeNodeMap, orgNameMap);

        buildOrgExplainInfo(true, orgId, Long.parseLong("0"), orgNameMap);

        recuExplainChild(orgId, orgNameMap, assignOrgTreeNodeMap);

        ctx.getOrgNameMap().putAll(orgNameMap);
    }

    /**
     * 查询出所有需要的分配组织id和名称的映射
     * 
     * @param assignOrgTreeNodeMap
     * @param orgNameMap
     */
    private void buildOrgIdNameMap(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap, Map<Long, String> orgNameMap) {
        // A single query against bos_org loads id and name for every org key of the tree map.
        Set<Long> orgExcuteOrgid = buildExcuteOrgIdSets(assignOrgTreeNodeMap);

        QFilter orgFilter = new QFilter("id", "in", orgExcuteOrgid);

        DynamicObject[] orgNames = BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter[] {orgFilter});
        for (DynamicObject orgName : orgNames) {
            orgNameMap.put(orgName.getLong("id"), orgName.getString("name"));
        }
    }

    /**
     * Same two-pass order as the account version: it logs every child of orgId, then recurses into
     * each child.
     */
    private void recuExplainChild(Long orgId, Map<Long, String> orgNameMap,
            Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap) {
        AssignOrgTreeNode assignOrgTreeNode = assignOrgTreeNodeMap.get(orgId);
        Set<Long> childTreeNodes = assignOrgTreeNode.getChildIds();
        for (Long treeID : childTreeNodes) {
            buildOrgExplainInfo(false, treeID, orgId, orgNameMap);
        }

        for (Long childNode : childTreeNodes) {
            recuExplainChild(childNode, orgNameMap, assignOrgTreeNodeMap);
        }
    }

    /**
     * Example: node 12 under 5 gives "assignOrgTreeNodeMap node : parentId : 5;parentname : <name
     * of 5>;id : 12;name : <name of 12>;".
     */
    private void buildOrgExplainInfo(boolean isroot, Long orgId, Long parentId, Map<Long, String> orgNameMap) {
        StringBuilder strBuild = new StringBuilder();
        if (isroot) {
            strBuild.append("assignOrgTreeNodeMap root : ");
        } else {
            strBuild.append("assignOrgTreeNodeMap node : ");
        }

        strBuild.append("parentId : ").append(parentId).append(";").append("parentname : ")
            .append(orgNameMap.get(parentId)).append(";").append("id : ").append(orgId).append(";").append("name : ")
            .append(orgNameMap.get(orgId)).append(";");

        logger.info(strBuild.toString());
    }

    private Set<Long> buildExcuteOrgIdSets(Map<Long, AssignOrgTreeNode> assignOrgTreeNodeMap) {
        Set<Long> orgExcuteOrgid = new HashSet<>(assignOrgTreeNodeMap.size());
        for (Map.Entry<Long, AssignOrgTreeNode> orgEntry : assignOrgTreeNodeMap.entrySet()) {
            orgExcuteOrgid.add(orgEntry.getKey());
        }
        return orgExcuteOrgid;
    }

    /**
     * Clears the accounts' filter cache and refreshes the use range one org at a time, reusing a
     * single-element list. It then tells the page the run is finished. It also sets "msg" to the
     * JSON of the errors, or to null when there are none.
     */
    private void refreshBaseDataUseRange() {
        try {
            List<Long> orgIds = ctx.getOrgIds();
            // 刷新缓存中的科目可选组织
            List<Long> singletonList = new ArrayList<>(1);
            BaseDataService baseDataService = new BaseDataService();
            for (Long orgId : orgIds) {
                singletonList.clear();
                singletonList.add(orgId);
                baseDataService.clearBaseDataFilterCache("bd_accountview", orgId);
                BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", singletonList);
            }

            Set<String> acctCheckErrMsg = ctx.getAcctCheckErrMsg();
            if (view != null) {
                view.getPageCache().put("mark", "finish");
                view.getPageCache().put("msg",
                    acctCheckErrMsg.size() > 0 ? JSONObject.toJSONString(acctCheckErrMsg) : null);
            }

        } catch (Exception e) {

            // A failed refresh is only logged, and the finally block still removes both lock
            // entries.
            logger.error(e.getMessage(), e);

            return;

        } finally {

            AppCache.get("gl").remove(lockKey);

            AppCache.get("gl").remove(lockKey + "msg");
        }
    }
}
