/*
 * Removes account assignments from a set of organizations, walking the organization tree from the
 * bottom up. The constructor widens the context's org-to-account map by following use
 * registrations from each assigning organization down to every organization it passed the same
 * accounts to, then initializes the context. If that setup fails, it refreshes the account view
 * use range and releases the page's async lock instead. handle validates the request and snapshots
 * the map for logging. It then runs unassignment level by level from the leaf organizations upward
 * on a shared thread pool, and writes one operation-log entry per organization and account number.
 */
package kd.fi.bd.formplugin.bdctrl.assign.unassign;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLog;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.vo.AssignOrgTreeNode;

/**
 * 解除分配
 *
 */
public class UnAssignHandle{

    private static final Log logger = LogFactory.getLog(UnAssignHandle.class);
    /**
     * 数据视图
     */
    private IFormView view;
    /**
     * 分配上下文
     */
    private UnAssignCtx assignCtx;
    /**
     * cpu可用核数
     */
    private static final int PARALLELISM=Runtime.getRuntime().availableProcessors();

    /**
     * 线程池
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("fi/bd/UnAssignHandle", PARALLELISM);

    /**
     * 异步校验的cacheKey
     */
    private String lockKey;

    /**
     * 构造器
     * @param assignCtx
     * @param view
     */
    public UnAssignHandle(UnAssignCtx assignCtx,IFormView view){
        this.assignCtx = assignCtx;
        this.view = view;
        // lockKey comes from the page cache and is only used by refreshBaseDataUseRange to clear
        // the async check entries.
        this.lockKey = view.getPageCache().get("lockKey");
        try{
            // The data are built before assignCtx.init() runs, so init sees the org-to-data map
            // already widened with downstream assignments.
            buildUnAssignDatas();
            assignCtx.init();
        }catch(Exception e){
            final String format = String.format(ResManager.loadKDString( "分配组织报错,报错信息：%s", "AssignHandle_0", "fi-bd-fromplugin", new Object[0]), e.getMessage());
            // This runs only when building or init throws; it refreshes the use range, clears the
            // lock and marks the page cache finished.
            refreshBaseDataUseRange();
            logger.error(format, e);
        }

    }



    /**
     * 构建分配的数据
     */
    private void buildUnAssignDatas() {
        //查询所有分配的数据
        findAllAssign();
    }

    /**
     * 查询所有需要解除分配的数据
     * 1.先查询当前组织分配的数据
     * 2.在把此组织分配过的下级组织分配的这些数据进行递归获取其他组织的这些数据，实现树形
     */
    private void findAllAssign(){
        // Each entry maps an organization chosen for unassignment to the account numbers requested
        // for it. findAllAssignByOrg fills in the ids and adds downstream organizations to this
        // same map.
        final Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = assignCtx.getOrgAndDatas();
        //遍历所有分配的组织
        for(Map.Entry<Long, Map<String, OrgAccountInfo>> orgAndDatasEntry:orgAndDatas.entrySet()){
            //组织id
            Long orgId = orgAndDatasEntry.getKey();
            //组织下分配的编码
            Map<String, OrgAccountInfo> datasMap = orgAndDatasEntry.getValue();
            //查询当前组织分配过的所有数据
            findAllAssignByOrg(orgId,datasMap);
        }
    }

    /**
     * 查询当前组织分配过的所有数据
     * @param orgId
     * @param datasMap
     */
    private void findAllAssignByOrg(Long orgId, Map<String, OrgAccountInfo> datasMap) {
        Set<String> numbers = datasMap.keySet();
        // Nothing was requested for this organization, so there is no query and no recursion.
        if(null==numbers||numbers.size()==0){
            return;
        }
        long accountTableId = assignCtx.getAccountTableId();
        List<Object> ups = new ArrayList<>(10);
        StringBuilder useRegSqlByNumber = new StringBuilder();
        // Finds accounts of the current account table that this organization uses and whose number
        // is requested. There is one placeholder per number so the values are bound, and the
        // trailing comma is dropped before the closing parenthesis.
        useRegSqlByNumber.append(" select reg.fdataid fdataid, reg.fuseorgid fuseorgid, acct.fmasterid fmasterid, acct.fnumber ");
        useRegSqlByNumber.append(" from T_BD_AccountUseReg reg ");
        useRegSqlByNumber.append(" left join t_bd_account acct on reg.FDATAID = acct.fid ");
        useRegSqlByNumber.append(" where acct.faccounttableid = ? ");
        ups.add(accountTableId);
        useRegSqlByNumber.append(" and reg.fuseorgid = ? ");
        ups.add(orgId);
        useRegSqlByNumber.append(" and acct.fnumber in ( ");
        numbers.forEach(k->useRegSqlByNumber.append("?,"));
        ups.addAll(numbers);
        useRegSqlByNumber.deleteCharAt(useRegSqlByNumber.length()-1).append(")");
        Map<String, Set<Long>> queryRs = DB.query(DBRoute.of("fi"), useRegSqlByNumber.toString(), ups.toArray(), rs -> {
            Map<String, Set<Long>> datas = new HashMap<>(16);
            while (rs.next()) {
                long fdataid = rs.getLong("fdataid");
                String fnumber = rs.getString("fnumber");
                // Groups data ids by number, and one number may map to several ids; for example,
                // number 1001 with ids 11 and 12 gives {1001=[11,12]}.
                datas.computeIfAbsent(fnumber,k->new HashSet<>(16)).add(fdataid);
            }
            return datas;
        });
        for (Map.Entry<String, Set<Long>> queryRsEntry : queryRs.entrySet()) {
            String number = queryRsEntry.getKey();
            Set<Long> dataIds = queryRsEntry.getValue();
            // Organization names are cached in the shared useOrgs map, so bos_org is loaded only
            // when the name is not yet cached.
            String orgName = (String) assignCtx.getUseOrgs().computeIfAbsent(orgId, id -> BusinessDataServiceHelper.loadSingle(id,"bos_org").getString("name"));
            // A number the database returned is merged into the existing entry, or a new entry is
            // created for this organization and number.
            OrgAccountInfo orgAccountInfo = datasMap.computeIfAbsent(number, k -> new OrgAccountInfo(orgId,orgName, k));
            orgAccountInfo.getAccountIds().addAll(dataIds);
        }
        // All ids of this organization, across every number, become the seed for the downstream
        // search.
        Set<Long> dataIds = new HashSet<>(10);
        for (Map.Entry<String, OrgAccountInfo> datasMapEntry : datasMap.entrySet()) {
            dataIds.addAll(datasMapEntry.getValue().getAccountIds());
        }
        //查询分配过此数据的其他组织信息
        recursiveDatas(orgId,dataIds);
    }

    /**
     * 获取当前组织分配过数据的其他组织分配数据，递归之
     * @param orgId 需要查询当前组织分配过的其它组织
     * @param dataIds 当前组织分配过的数据id
     */
    private void recursiveDatas(Long orgId, Set<Long> dataIds) {
        Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = assignCtx.getOrgAndDatas();
        List<Object> params = new ArrayList<>(10);
        StringBuilder sql = new StringBuilder();
        // Selects registrations where orgId is the assigner of one of the given data ids; each
        // row's using organization received that account from orgId.
        sql.append(" select reg.fdataid,reg.fuseorgid,reg.fassignorgid,a.fnumber ");
        sql.append(" from T_BD_AccountUseReg reg");
        sql.append(" left join T_BD_Account a on a.fid=reg.fdataid ");
        sql.append(" where reg.fassignorgid = ? ");
        params.add(orgId);
        sql.append(" and reg.fdataid in ( ");
        dataIds.forEach(k->sql.append("?,"));
        sql.deleteCharAt(sql.length()-1).append(" ) ");
        params.addAll(dataIds);
        //组织为key，value为组织分配的科目
        Map<Long, Map<String, Set<Long>>> assignOrgDataSetRs = DB.query(DBRoute.of("fi"), sql.toString(), params.toArray(), resultSet -> {
            Map<Long, Map<String, Set<Long>>> assignOrgDatas = new HashMap<>(16);
            while (resultSet.next()){
                long fdataid = resultSet.getLong("fdataid");
                long fuseorgid = resultSet.getLong("fuseorgid");
                String fnumber = resultSet.getString("fnumber");
                // The result has the shape using org -> number -> data ids.
                assignOrgDatas.computeIfAbsent(fuseorgid, k->new HashMap<>(16)).computeIfAbsent(fnumber,k2->new HashSet<>(10)).add(fdataid);
            }
            return assignOrgDatas;
        });
        //没有查询到分配数据，直接返回
        if(null==assignOrgDataSetRs||assignOrgDataSetRs.size()==0){
            return;
        }
        //none recursive
        for (Map.Entry<Long, Map<String, Set<Long>>> assignOrgDataSetRsEntry : assignOrgDataSetRs.entrySet()) {
            Long nOrgId = assignOrgDataSetRsEntry.getKey();
            Map<String, Set<Long>> assigDatasMap = assignOrgDataSetRsEntry.getValue();
            for (Map.Entry<String, Set<Long>> assigDatasMapEntry : assigDatasMap.entrySet()) {
                String aNumber = assigDatasMapEntry.getKey();
                Set<Long> ADataIds = assigDatasMapEntry.getValue();
                for (Long aDataId : ADataIds) {
                    String orgName = (String) assignCtx.getUseOrgs().computeIfAbsent(nOrgId, id -> BusinessDataServiceHelper.loadSingle(id,"bos_org").getString("name"));
                    // Downstream organizations are added to the context map itself, so later steps
                    // treat them like directly requested ones. For example, if A gave id 5 (number
                    // 1001) to B, orgAndDatas[B][1001] ends up containing 5.
                    OrgAccountInfo orgAccountInfo = orgAndDatas.computeIfAbsent(nOrgId, k -> new HashMap<>(16)).computeIfAbsent(aNumber, k -> new OrgAccountInfo(nOrgId, orgName, aNumber));
                    orgAccountInfo.getAccountIds().add(aDataId);
                }
            }
        }
        //recursive
        for (Map.Entry<Long, Map<String, Set<Long>>> assignOrgDataSetRsEntry : assignOrgDataSetRs.entrySet()) {
            Long aOrgId = assignOrgDataSetRsEntry.getKey();
            Map<String, Set<Long>> aDatas = assignOrgDataSetRsEntry.getValue();
            // Only the ids this child received from orgId are followed, not every account the
            // child uses.
            Set<Long> aDataIds = new HashSet<>(10);
            for (Map.Entry<String, Set<Long>> aDatasEntry : aDatas.entrySet()) {
                aDataIds.addAll(aDatasEntry.getValue());
            }
            //防止防并行递归导致死循环
            if(aOrgId.compareTo(orgId)==0){
                continue;
            }
            recursiveDatas(aOrgId,aDataIds);
        }
    }

    public void handle() {
        try{
            // Records the affected organizations on the operation log before the check runs.
            AccountOperationLogUtil.setOperationLog(r -> r.setOrgIds(assignCtx.getOrgIds()));
            //校验指定的科目是全部否可以解除分配
            new CheckUnAssignRes().process(assignCtx);
            //1.获取组织树的所有子节点
            Map<Long, AssignOrgTreeNode> orgTreeNodeMap = assignCtx.getAssignOrgTreeNodeMap();
            // Starts from leaf nodes, those with no children; parent nodes are handled afterwards
            // by doUnAssign's own upward recursion.
            List<Long> orgIds = orgTreeNodeMap.entrySet().stream().filter(e -> e.getValue().getChildIds().size() == 0).map(x -> x.getValue().getId()).collect(() -> new ArrayList<Long>(10), (r, x) -> r.add(x), (left, right) -> left.addAll(right));
            //排除当前组织直接继承不需要解除分配
            orgIds.remove(assignCtx.getUseOrgid());
            for (Map.Entry<Long, Map<String, OrgAccountInfo>> orgAndDataEntry : assignCtx.getOrgAndDatas().entrySet()) {
                Long key = orgAndDataEntry.getKey();
                Map<String, OrgAccountInfo> value = orgAndDataEntry.getValue();
                // Each inner map is copied, so entries added to or removed from orgAndDatas during
                // unassignment do not change the logged set. The OrgAccountInfo objects are
                // shared, so any message set on them still shows in the log.
                assignCtx.getDataInfoMap().put(key,new HashMap<>(value));
            }
            //2.解除分配
            doUnAssign(orgIds);
            AccountOperationLogUtil.setOperationLog(r->{
                List<OperationLogEntry> entryEntity = r.getEntryEntity();
                boolean success = true;
                for (Map.Entry<Long, Map<String, OrgAccountInfo>> orgAndDataEntry : assignCtx.getDataInfoMap().entrySet()) {
                    Long orgId = orgAndDataEntry.getKey();
                    for (Map.Entry<String, OrgAccountInfo> accountInfoEntry : orgAndDataEntry.getValue().entrySet()) {
                        OrgAccountInfo accountInfo = accountInfoEntry.getValue();
                        Long accountId=0L;
                        // The log uses the first requested data id found among this entry's ids,
                        // or 0 when none match.
                        for (Long dataId : assignCtx.getDataIDs()) {
                            if (accountInfo.getAccountIds().contains(dataId)) {
                                accountId=dataId;
                                break;
                            }
                        }
                        // An entry succeeds when it carries no message, and any message marks the
                        // whole operation as failed.
                        OperationLogEntry entry = new OperationLogEntry(orgId, accountId, AccountOperationType.UNASSIGN, StringUtils.isEmpty(accountInfo.getMsg()));
                        entry.setLog(accountInfo.getMsg());
                        entryEntity.add(entry);
                        if(success&&StringUtils.isNotEmpty(accountInfo.getMsg())){
                            success=false;
                        }
                    }
                }
                OperationLog operationLog = r;
                operationLog.setLog((success? ResManager.loadKDString("成功", "UnAssignHandle_7", "fi-bd-formplugin", new Object[0]):ResManager.loadKDString("失败", "UnAssignHandle_8", "fi-bd-formplugin", new Object[0])));
            });

        }catch(Exception e){
            // Errors are logged and not rethrown, so the caller receives no exception.
            final String format = String.format(ResManager.loadKDString( "分配组织报错,报错信息：%s", "AssignHandle_0", "fi-bd-fromplugin", new Object[0]), e.getMessage());
            logger.error(format, e);
        }

    }

    public void doUnAssign(List<Long> orgIds) {
        // An empty level ends the upward recursion.
        if(null==orgIds||orgIds.size()==0){
            return;
        }
        // A set is used, so a parent shared by several siblings is processed once.
        Set<Long> parentOrgIds=new HashSet<>(10);
        // There is one latch count per organization at this level, so every organization at a
        // level finishes before its parents start.
        CountDownLatch cdl = new CountDownLatch(orgIds.size());
        // The caller's request id is copied into each pool thread, so work done there runs under
        // the same request id.
        final String requestId = RequestContext.getOrCreate().getRequestId();
        for (Long orgId : orgIds) {
            threadPool.execute(()->{
                RequestContext.getOrCreate().setRequestId(requestId);
                try {
                    //执行解除分配
                    doUnAssign(orgId);
                }catch (Exception e){
                    final String printError = ExceptionUtils.getExceptionStackTraceMessage(e);
                    final String format = String.format(ResManager.loadKDString( "分配组织报错，组织名称：%1$s,报错信息：%2$s", "AssignHandle_0", "fi-bd-fromplugin", new Object[0]), assignCtx.getUseOrgs().get(orgId),e.getMessage());
                    logger.error(format+printError);
                }finally {
                    // Counted down in finally so that a failing organization cannot leave await
                    // blocked.
                    cdl.countDown();
                }
            });
        }
        try {
            cdl.await();
        } catch (InterruptedException e) {
            final String format = String.format(ResManager.loadKDString( "分配组织报错,报错信息：%s", "AssignHandle_0", "fi-bd-fromplugin", new Object[0]), e.getMessage());
            logger.error(format,e);
        }
        Map<Long, AssignOrgTreeNode> orgTreeNodeMap = assignCtx.getAssignOrgTreeNodeMap();
        for (Long orgId : orgIds) {
            AssignOrgTreeNode assignOrgTreeNode = orgTreeNodeMap.get(orgId);
            if(null!=assignOrgTreeNode){
                Long parentId = assignOrgTreeNode.getParentId();
                // The use organization itself is never unassigned, so the walk stops below it. For
                // example, leaves C1 and C2 under B under use org U give the level [C1,C2], then
                // [B], then an empty list.
                if(parentId!=null&&parentId.longValue()!=assignCtx.getUseOrgid().longValue()){
                    parentOrgIds.add(parentId);
                }
            }
        }
        doUnAssign(new ArrayList<>(parentOrgIds));
    }

    public void doUnAssign(Long orgId){
        // Each organization gets its own single-org context built from the shared one.
        OrgSingleAssignCtx orgSingleAssignCtx = new OrgSingleAssignCtx(assignCtx,orgId);
        //组装责任链
        IUnAssign unAssign = new BuildOrgAcctParentAndOtherParents();
        // The chain order is fixed: BuildOrgAcctParentAndOtherParents, then BuildOrgAcctParents,
        // then UnAssignExcuter.
        unAssign.setNextUnAssign(new BuildOrgAcctParents())
                .setNextUnAssign(new UnAssignExcuter());
        UnAssigner unAssigner = new UnAssigner(orgSingleAssignCtx);
        unAssigner.setUnAssign(unAssign);
        unAssigner.doUnAssign();
    }

    private void refreshBaseDataUseRange() {
        // Refreshes one organization at a time by reusing a one-element list. The bd_accountview
        // filter cache is cleared before that organization's use range is refreshed.
        Set<Long> orgIds = assignCtx.getOrgIds();
        List<Long> singletonList = new ArrayList<>(1);
        BaseDataService baseDataService = new BaseDataService();
        //循环刷新
        for (Long orgId : orgIds) {
            singletonList.clear();
            singletonList.add(orgId);
            baseDataService.clearBaseDataFilterCache("bd_accountview", orgId);
            BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", singletonList);
        }
        //lockKey
        AppCache.get("gl").remove(lockKey);
        // Both the lock entry and its msg companion are removed from the gl app cache.
        AppCache.get("gl").remove(lockKey+"msg");
        Set<String> acctCheckErrMsg = assignCtx.getAcctCheckErrMsg();
        // The page cache gets mark=finish, and msg holds a JSON array of check errors, or null
        // when there are none.
        view.getPageCache().put("mark","finish");
        view.getPageCache().put("msg", acctCheckErrMsg.size()>0?JSONObject.toJSONString(acctCheckErrMsg):null);
    }

}
