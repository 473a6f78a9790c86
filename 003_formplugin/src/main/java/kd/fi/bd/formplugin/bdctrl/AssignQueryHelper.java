/*
 * Cancels the assignment of the selected accounts from the organizations shown in the form's entry
 * grid, after permission, lock and consistency checks. btnUnassign drives the flow. It checks the
 * user's permission and the per-account-table lock held in the "gl" app cache, then runs
 * checkSubAccts and checkSubOrgDis, each of which shows its own message and returns false to stop.
 * If an optional versioning check also passes, it takes the lock, groups the selected rows into
 * one UnAssignCtx per assigned organization and hands them to UnAssignHandle on a background
 * thread. That thread refreshes the account caches of the organizations whose contexts it handled,
 * reports through the page cache keys "mark" and "msg", and releases the lock whatever the
 * outcome.
 */
package kd.fi.bd.formplugin.bdctrl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.formplugin.bdctrl.assign.AssignLockType;
import kd.fi.bd.formplugin.bdctrl.assign.OpLogHelper;
import kd.fi.bd.formplugin.bdctrl.assign.unassign.OrgAccountInfo;
import kd.fi.bd.formplugin.bdctrl.assign.unassign.UnAssignCtx;
import kd.fi.bd.formplugin.bdctrl.assign.unassign.UnAssignHandle;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.util.AccountOperationLogUtil;

/**
 * Apart from the logger, the only state is the form view, and every method reads the "entryentity"
 * grid selection through it. A helper built with the no-argument constructor has a null view, so
 * these methods cannot run on it.
 */
public class AssignQueryHelper {
    private static final Log logger = LogFactory.getLog(AssignQueryHelper.class);
    private IFormView view;

    public AssignQueryHelper() {
    }

    public AssignQueryHelper(IFormView view) {
        this.view = view;
    }


    /**
     * Everything up to taking the lock and building the contexts runs on the calling thread. The
     * unassignment itself is queued to a pool, so this method returns before it finishes, and the
     * page learns of completion only through the page cache "mark" value. Early returns before the
     * monitor block leave no lock behind.
     */
    public void btnUnassign() {
        // 取消分配
        String useOrgId = this.view.getFormShowParameter().getCustomParam("useOrgId").toString();
        // The log starts with the use organization from the form's custom parameter and empty
        // sets, which are filled once the selection is known. The permission, lock and check exits
        // persist the log together with their message.
        AccountOperationLogUtil.initRawOperationLog(Long.parseLong(useOrgId), AccountOperationType.UNASSIGN, 0L, new HashSet<>(8));
        AccountOperationLogUtil.setOperationLog(operationLog -> operationLog.setOrgIds(new HashSet<>(8)));
        // 用户权限校验
        if (PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), Long.valueOf(Long.parseLong(useOrgId)), "fibd",
                "bd_accountview", "80513209000000ac") == 0) {
            String message = ResManager.loadKDString("该用户没有取消分配权限！", "AssignQueryHelper_0", "fi-bd-formplugin", new Object[0]);
            this.view.showTipNotification(message);
            AccountOperationLogUtil.persistLog(message);
            return;
        }

        EntryGrid billList = (EntryGrid) this.view.getControl("entryentity");
        int[] selectRows = billList.getSelectRows();
        // An empty selection stops here before any lookup, because the next step reads
        // selectRows[0].
        if (selectRows.length == 0) {
            this.view.showTipNotification(
                    ResManager.loadKDString("请选择要取消分配的数据", "AssignQueryHelper_1", "fi-bd-formplugin", new Object[0]));
            return;
        }
        // The account table comes from the first selected row only. The lock key, the log and
        // every context below use this single table id, so all selected rows are treated as
        // belonging to it.
        DynamicObject accountObj = BusinessDataServiceHelper.loadSingle((Long) this.view.getModel().getValue("dataid", selectRows[0]), "bd_accountview");
        final long accountTableId = accountObj.getLong("accounttable_id");
        // 所选科目id
        HashSet<Long> accountIds = new HashSet<>(8);
        for (int i : selectRows) {
            accountIds.add((Long) this.view.getModel().getValue("dataid", i));
        }
        AccountOperationLogUtil.setOperationLog(operationLog -> {
            operationLog.setAccountTableId(accountTableId);
            operationLog.setAccountIds(accountIds);
        });
        // 按科目表加统一的锁
        String lockKey = "assignlock" + accountTableId;
        this.view.getPageCache().put("lockKey", lockKey);
        String lock = AppCache.get("gl").get(lockKey, String.class);
        // The lock is first read here. It is checked again and set under a monitor before the work
        // starts, and removed when the background task ends.
        if (null != lock && AssignLockType.lock.name().equals(lock)) {
            // The message stored beside the lock names the user who took it, as written in the
            // monitor block below.
            String lockMsg = AppCache.get("gl").get(lockKey + "msg", String.class);
            this.view.showTipNotification(lockMsg);
            AccountOperationLogUtil.persistLog(lockMsg);
            return;
        }
        // Each check shows its own message and persists the log before returning false, so nothing
        // further happens here.
        if (!this.checkSubAccts()) {
            return;
        }
        if (!this.checkSubOrgDis()) {
            return;
        }

        String opName = ResManager.loadKDString("取消分配", "AssignQueryHelper_2", "fi-bd-formlugin", new Object[0]);
        // Only the exact string "false", which is also the default when the property is unset,
        // turns the versioning check on. A value such as "true" or "FALSE" skips it.
        String allowUnassignVersionAdd = AppHelper.getSystemProperty("fi.bd.account.unassign.allowunassignversionadd", "false");
        if (allowUnassignVersionAdd.equals("false")) {
            // 判断是否是已经做账版本化新增的第一个科目，如果是，则报错不允许取消分配
            SqlBuilder versionSql = new SqlBuilder();
            // The self-join on master id with a differing level matches any selected account whose
            // master id also appears on a row of another level. Top 1 is enough because only
            // existence matters.
            versionSql.append("select top 1 a.fid from t_bd_account as a ");
            versionSql.append("inner join t_bd_account as b on a.fmasterid =b.fmasterid ");
            versionSql.append("where a.flevel <> b.flevel ");
            versionSql.appendIn("and a.fid ", new ArrayList<>(accountIds));

            // Try-with-resources closes the data set on the early return as well.
            try (DataSet dataSet = DB.queryDataSet(AssignQueryHelper.class.getName(), DBRoute.of("fi"), versionSql)) {
                if (dataSet.hasNext()) {
                    String description =
                            ResManager.loadKDString("不允许取消已做账版本化新增的第一个科目", "AssignQueryHelper_8", "fi-bd-formlugin", new Object[0]);
                    new OpLogHelper().addOperateLog(this.view, opName, description,
                            Long.parseLong(this.view.getFormShowParameter().getCustomParam("useOrgId").toString()));
                    this.view.showTipNotification(description);
                    return;
                }
            }
        }

        // Holding the class monitor makes the re-check and the set one step for threads of this
        // process. The earlier unguarded read only avoids running the checks when a lock is
        // already visible.
        synchronized (AssignQueryHelper.class) {
            String runLock = AppCache.get("gl").get(lockKey, String.class);
            if (null != runLock && AssignLockType.lock.name().equals(runLock)) {
                String runLockMsg = AppCache.get("gl").get(lockKey + "msg", String.class);
                this.view.showTipNotification(runLockMsg);
                AccountOperationLogUtil.persistLog(runLockMsg);
                return;
            }
            // Lock and message are written before the task is queued, so a second click arriving
            // now sees the lock even before the background thread starts.
            AppCache.get("gl").put(lockKey, AssignLockType.lock);
            AppCache.get("gl").put(lockKey + "msg", String.format(ResManager.loadKDString("%s正在分配或取消分配中，请等待操作结束再进行分配", "AssignQueryHelper_4", "fi-bd-formplugin", new Object[0]), RequestContext.get().getUserName()));
        }

        String description = ResManager.loadKDString("开始取消分配", "AssignQueryHelper_3", "fi-bd-formlugin", new Object[0]);
        new OpLogHelper().addOperateLog(this.view, opName, description,
                Long.parseLong(this.view.getFormShowParameter().getCustomParam("useOrgId").toString()));

        ((ProgressBar) this.view.getControl("progressbarap")).start();
        this.view.showLoading(new LocaleString(
                ResManager.loadKDString("正在取消分配中，请稍等...", "AssignQueryHelper_5", "fi-bd-formplugin", new Object[0])));
        // "mark" stays "start" until the background task sets it to "finish" after the cache
        // refresh.
        this.view.getPageCache().put("mark", "start");

        //重新构建数据
        Map<Long, List<Object[]>> selectDatas = new HashMap<>(10);
        for (int i : selectRows) {
            String number = (String) this.view.getModel().getValue("number", i);
            String useOrg = (String) this.view.getModel().getValue("useorg", i);
            //科目id
            Long dataid = (Long) this.view.getModel().getValue("dataid", i);
            //使用组织
            Long orgId = (Long) this.view.getModel().getValue("useorgid", i);
            //当前所在的组织id 分配到的组织id
            Long assignorgid = (Long) this.view.getModel().getValue("assignorgid", i);

            List<Object[]> objects = selectDatas.computeIfAbsent(assignorgid, k -> new ArrayList<>(10));
            objects.add(new Object[]{number, dataid, orgId, useOrg});
            selectDatas.put(assignorgid, objects);
        }

        List<UnAssignCtx> ctxs = new ArrayList<>(selectDatas.size());

        for (Map.Entry<Long, List<Object[]>> selectDatasEntry : selectDatas.entrySet()) {
            //分配组织id
            Long assignOrgId = selectDatasEntry.getKey();
            List<Object[]> selectData = selectDatasEntry.getValue();
            //当前分配组织，构建上下文数据
            UnAssignCtx ctx = new UnAssignCtx();
            // The context's use organization is the assigning organization, not the row's use
            // organization, which goes into the per-org maps below.
            ctx.setUseOrgid(assignOrgId);
            ctx.setAccountTableId(accountTableId);

            for (Object[] data : selectData) {
                String number = (String) data[0];
                String useOrg = (String) data[3];
                //使用组织
                Long orgId = (Long) data[2];
                Long dataid = (Long) data[1];

                OrgAccountInfo orgAccountInfo = new OrgAccountInfo(orgId, useOrg, number);
                orgAccountInfo.getAccountIds().add(dataid);

                //组织和所属科目
                ctx.getOrgAndDatas().computeIfAbsent(orgId, k -> new HashMap<>()).
                        put(number, orgAccountInfo);
                //科目的信息
                ctx.getAccountNumberIds().put(dataid, number);
                //所属组织和使用组织
                ctx.getUseOrgs().computeIfAbsent(orgId, k -> useOrg);
                ctx.getOrgIds().add(orgId);
                //科目的id
                ctx.getDataIDs().add(dataid);
            }
            ctxs.add(ctx);
        }

        // The request id is read on the calling thread and set again inside the task, so the
        // background work carries the same request id as the click.
        String requestId = RequestContext.getOrCreate().getRequestId();
        // The lambda captures the view, lock key and contexts and runs once on the pool. The lock
        // is released only in the innermost finally, so no path through the task leaves it set.
        ThreadPools.executeOnceIncludeRequestContext("fi/bd/AssignPlugin", () -> {
            RequestContext.getOrCreate().setRequestId(requestId);
            Set<Long> orgIds = new HashSet<>(10);
            Set<String> acctCheckErrMsg = new HashSet<>(10);
            try {
                // 开始取消分配前加锁
                String lockMsg = String.format(ResManager.loadKDString("%s正在分配或取消分配中，请等待操作结束再进行分配", "AssignQueryHelper_4", "fi-bd-formplugin", new Object[0]), RequestContext.get().getUserName());
                // The lock is written again from the task, with the user name taken from the
                // task's request context, so it is in place for the whole run.
                AppCache.get("gl").put(lockKey, AssignLockType.lock);
                AppCache.get("gl").put(lockKey + "msg", lockMsg);
                // Contexts are handled one after another. A context's organizations are added to
                // orgIds only after its handle returns, so if one throws, the cache refresh below
                // covers only the contexts already done.
                for (UnAssignCtx ctx : ctxs) {
                    UnAssignHandle handler = new UnAssignHandle(ctx, this.view);
                    handler.handle();
                    orgIds.addAll(ctx.getOrgIds());
                    acctCheckErrMsg.addAll(ctx.getAcctCheckErrMsg());
                }
                // 记录操作日志
                AccountOperationLogUtil.persistLog();
            } catch (Exception e) {
                //异常信息
                logger.error(e.getMessage(), e);
                // The failure is persisted with its full stack trace, and the contexts not yet
                // reached are not handled.
                AccountOperationLogUtil.persistLog(ExceptionUtils.getExceptionStackTraceMessage(e));
            } finally {
                try {
                    // The single-element list is cleared and refilled for each organization, so
                    // each refresh call covers exactly one organization.
                    List<Long> singletonList = new ArrayList<>(1);
                    BaseDataService baseDataService = new BaseDataService();
                    for (Long orgId : orgIds) {
                        singletonList.clear();
                        singletonList.add(orgId);
                        // 清除基础资料过滤缓存并刷新使用范围
                        baseDataService.clearBaseDataFilterCache("bd_accountview", orgId);
                        BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", singletonList);
                    }
                    this.view.getPageCache().put("mark", "finish");
                    // "msg" holds a JSON array of the distinct check messages the contexts
                    // collected, or null when there were none.
                    this.view.getPageCache().put("msg", acctCheckErrMsg.size() > 0 ? JSONObject.toJSONString(acctCheckErrMsg) : null);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                } finally {
                    // 退出时解锁
                    AppCache.get("gl").remove(lockKey);
                    AppCache.get("gl").remove(lockKey + "msg");
                }
            }
        });
    }

    /**
     * Blocks unassigning a parent account while a child account that is not itself selected is
     * still usable by the same organization. Children are found by number prefix among the
     * accounts of the same table that the base-data filter allows the organization to use.
     */
    private boolean checkSubAccts() {
        EntryGrid billList = (EntryGrid) this.view.getControl("entryentity");
        int[] selectRows = billList.getSelectRows();
        boolean checkResult = true;
        //查询组织id
        Map<Long, HashSet<String>> selectOrgAccts = new HashMap<>(50);
        Set<Long> userOrgIds = new HashSet<>(50);
        Set<String> selectdAccts = new HashSet<>(50);
        Map<Long, String> orgNameMap = new HashMap<>(50);
        Set<Long> accountIds = new HashSet<>(50);

        for (int i : selectRows) {
            String number = (String) this.view.getModel().getValue("number", i);

            Long orgId = (Long) this.view.getModel().getValue("useorgid", i);

            Long dataId = (Long) this.view.getModel().getValue("dataid", i);

            selectOrgAccts.computeIfAbsent(orgId, k -> new HashSet<>(50)).add(number);
            userOrgIds.add(orgId);
            // Numbers from every selected row, across all organizations. A child account selected
            // for any organization is exempt from the check below.
            selectdAccts.add(number);
            accountIds.add(dataId);
        }

        // 待取消分配的选中组织
        QFilter selectOrgIdFilter = new QFilter("id", "in", userOrgIds);
        DynamicObject[] selectOrgInfos = BusinessDataServiceHelper.load(
                "bos_org",
                "id,name",
                new QFilter[]{selectOrgIdFilter});

        for (DynamicObject orgDynObj : selectOrgInfos) {
            orgNameMap.put(orgDynObj.getLong("id"), orgDynObj.getString("name"));
        }

        //查询取消分配的组织对应的分配的科目信息
        Map<Long, HashSet<String>> orgUseAcctsMap = new HashMap<>();
        // 当前页只会取一个标准账套下的科目；所以直接取一个
        Long accountID = BusinessDataServiceHelper.loadSingle(accountIds.iterator().next(), "bd_accountview").getLong("accounttable_id");
        QFilter accountIDFilter = new QFilter("accounttable_id", "=", accountID);

        // There is one query per selected use organization. The base-data filter keeps the
        // accounts that organization can use, and the second filter keeps the same account table.
        for (Long userOrg : userOrgIds) {
            QFilter accountFilter = BaseDataServiceHelper.getBaseDataFilter(
                    "bd_accountview",
                    userOrg);
            try (DataSet enabledAccounts = QueryServiceHelper.queryDataSet(
                    "query suborg query",
                    "bd_accountview",
                    "number,accounttable",
                    new QFilter[]{accountFilter, accountIDFilter},
                    null)) {
                for (Row row : enabledAccounts) {
                    orgUseAcctsMap.computeIfAbsent(userOrg, k -> new HashSet<>(50)).add(row.getString("number"));
                }
            }
        }

        // 当取消分配的选中科目 在 下级组织中存在分配子级科目的时候，需要限制
        Map<Long, Map<String, HashSet<String>>> disOrgUnDisSubAcctMap = new HashMap<>();

        //选中的科目 中是否包含 被分配科目的上级科目
        for (Long userOrg : userOrgIds) {
            Set<String> selectAccts = selectOrgAccts.get(userOrg);
            Set<String> subOrgUseAccts = orgUseAcctsMap.get(userOrg);
            for (String selectAcct : selectAccts) {
                for (String subOrgUseAcct : subOrgUseAccts) {
                    // A hit needs a strictly longer number that starts with the selected one and
                    // is not itself selected. Example: with 1001 selected for org A, A using
                    // 100101 and 100102, and 100101 also selected, only 100102 is reported under
                    // 1001 for A.
                    if (subOrgUseAcct.startsWith(selectAcct)
                            && subOrgUseAcct.length() > selectAcct.length()
                            && !selectdAccts.contains(subOrgUseAcct)) {
                        disOrgUnDisSubAcctMap.computeIfAbsent(userOrg, k -> new HashMap<>())
                                .computeIfAbsent(selectAcct, k -> new HashSet<>(50))
                                .add(subOrgUseAcct);
                    }
                }
            }
        }
        List<String> tips = new ArrayList<>(100);
        if (!disOrgUnDisSubAcctMap.isEmpty()) {
            // 拼接 提示返回信息
            Set<Map.Entry<Long, Map<String, HashSet<String>>>> disOrgUnDisSubAcctEntrys = disOrgUnDisSubAcctMap.entrySet();
            for (Map.Entry<Long, Map<String, HashSet<String>>> disOrgUnDisSubAcctEntry : disOrgUnDisSubAcctEntrys) {
                Long userOrgId = disOrgUnDisSubAcctEntry.getKey();
                String userOrgName = orgNameMap.get(userOrgId);
                Map<String, HashSet<String>> selectdAcctUndisAcctsMap = disOrgUnDisSubAcctEntry.getValue();
                Set<Map.Entry<String, HashSet<String>>> selectdAcctUndisAcctsEntrys = selectdAcctUndisAcctsMap.entrySet();
                for (Map.Entry<String, HashSet<String>> selectdAcctUndisAcctsEntry : selectdAcctUndisAcctsEntrys) {
                    String selectedAcct = selectdAcctUndisAcctsEntry.getKey();
                    Set<String> unDisSubAccts = selectdAcctUndisAcctsEntry.getValue();
                    StringBuilder undisSubAcctsBuilder = new StringBuilder();
                    for (String unDisSubAcct : unDisSubAccts) {
                        undisSubAcctsBuilder.append(unDisSubAcct);
                        undisSubAcctsBuilder.append(",");
                    }
                    // A set here always holds at least one number, because an entry is created
                    // only by adding one, so removing the last comma leaves a non-empty list.
                    undisSubAcctsBuilder.deleteCharAt(undisSubAcctsBuilder.length() - 1);
                    if (undisSubAcctsBuilder.length() > 0) {
                        tips.add(String.format(ResManager.loadKDString("%1$s科目不能取消，下级组织 %2$s 存在下级科目 %3$s，请先取消分配下级科目",
                                "AssignQueryHelper_6", "fi-bd-formplugin", new Object[0]), selectedAcct, userOrgName, undisSubAcctsBuilder.toString()));
                    }
                }
            }
        }

        if (!tips.isEmpty()) {
            checkResult = false;
            // Each tip becomes an error entry, and the bill count equals the number of tips. The
            // same tips, one per line, go into the persisted log.
            OperationResult errorResult = new OperationResult();
            List<OperateErrorInfo> errorInfos = new ArrayList<>(tips.size());
            StringBuilder message = new StringBuilder();
            for (String info : tips) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(info);
                message.append(info).append("\n");

                errorInfos.add(errorInfo);
            }
            errorResult.setAllErrorInfo(errorInfos);
            errorResult.setBillCount(tips.size());

            this.view.showOperationResult(errorResult);
            AccountOperationLogUtil.persistLog(message.toString());
        }
        return checkResult;
    }

    /**
     * 校验基础资料是否在下级已存在，有则不允许取消分配该资料
     */
    private boolean checkSubOrgDis() {
        // 获取分录选中行
        boolean checkResult = true;
        // Inverts the selection into account number to use organizations. These sets later mark
        // which child organizations are themselves part of this unassignment and so are not
        // reported.
        Map<String, HashSet<Long>> acctUseOrgMap = new HashMap<>();
        Set<Long> orgIds = new HashSet<>(50);
        Set<Long> accountIds = new HashSet<>(50);
        Map<Long, String> orgNameMap = new HashMap<>(50);

        EntryGrid billList = (EntryGrid) this.view.getControl("entryentity");
        int[] selectRows = billList.getSelectRows();
        // 根据分录选中行获取某个属性的ID集合
        for (int i : selectRows) {
            String number = (String) this.view.getModel().getValue("number", i);
            Long orgId = (Long) this.view.getModel().getValue("useorgid", i);
            Long dataId = (Long) this.view.getModel().getValue("dataid", i);
            accountIds.add(dataId);
            acctUseOrgMap.computeIfAbsent(number, k -> new HashSet<>()).add(orgId);
            orgIds.add(orgId);
        }
        // 获取使用组织的下级组织Id
        Map<Long, HashSet<Long>> userOrgSubOrgsMap = new HashMap<>();
        // Fills userOrgSubOrgsMap with the direct children of the selected use organizations and
        // fills orgNameMap with those children's names, which is all the message below needs.
        getOrgSubOrgsMap(userOrgSubOrgsMap, orgIds, orgNameMap);
        // 组织关系数据不为空
        if (!userOrgSubOrgsMap.isEmpty()) {
            // 根据使用组织-科目，构建科目-使用组织的下级组织关系
            Map<String, HashSet<Long>> acctSubOrgsMap = buildAcctSubOrgsMap(acctUseOrgMap, userOrgSubOrgsMap);
            // 批量获取科目编码对应的主数据id
            Map<String, Long> acctMaseterIDMap = buildAcctNumMasterIDMap(accountIds);
            // 查询已经分配的下级组织的科目
            Map<String, HashSet<Long>> existDisRecordsubOrgsMap = queryAcctDisRecordInSubOrgs(accountIds, acctSubOrgsMap, acctMaseterIDMap);
            if (!acctSubOrgsMap.isEmpty()) {
                StringBuilder tipInfo = new StringBuilder();
                StringBuilder subOrgNameStrBuf = new StringBuilder();
                // Example: 1001 selected for A and for its child B, and registered in children B
                // and C, gives a message naming only C, since B is part of the selection.
                for (Map.Entry<String, HashSet<Long>> existDisRecordsubOrgsEntry : existDisRecordsubOrgsMap.entrySet()) {
                    subOrgNameStrBuf.setLength(0);
                    String acctNum = existDisRecordsubOrgsEntry.getKey();
                    Set<Long> existDisRecordsubOrgs = existDisRecordsubOrgsEntry.getValue();
                    Set<Long> useOrgs = acctUseOrgMap.get(acctNum);
                    for (Long existDisRecordsubOrg : existDisRecordsubOrgs) {
                        if (!useOrgs.contains(existDisRecordsubOrg)) {
                            String subOrgName = orgNameMap.get(existDisRecordsubOrg);
                            subOrgNameStrBuf.append(subOrgName).append(",");
                        }
                    }
                    if (subOrgNameStrBuf.length() > 0) {
                        subOrgNameStrBuf.deleteCharAt(subOrgNameStrBuf.length() - 1);
                        String msg = String.format(
                                ResManager.loadKDString(
                                        "科目%1$s在下级组织%2$s已存在，请先取消分配或者删除下级组织该科目。",
                                        "AssignQueryHelper_7",
                                        "fi-bd-formplugin",
                                        new Object[0]),
                                acctNum,
                                subOrgNameStrBuf);
                        // Messages for several accounts are appended with no separator between
                        // them.
                        tipInfo.append(msg);
                    }
                }
                if (tipInfo.length() > 0) {
                    checkResult = false;
                    this.view.showTipNotification(tipInfo.toString());
                    AccountOperationLogUtil.persistLog(tipInfo.toString());
                }

            }
        }
        return checkResult;
    }

    /**
     * The map is keyed by number, so if two selected accounts share a number, the one loaded later
     * wins. An empty id set returns an empty map without a query.
     */
    private Map<String, Long> buildAcctNumMasterIDMap(Set<Long> accountIds) {
        Map<String, Long> acctNumMasterIDMap = new HashMap<>();
        if (!accountIds.isEmpty()) {
            QFilter acctIDs = new QFilter("id", "in", accountIds);
            DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview", "id,number,masterid", new QFilter[]{acctIDs});
            for (DynamicObject acctDyObj : accts) {
                acctNumMasterIDMap.put(acctDyObj.getString("number"), acctDyObj.getLong("masterid"));
            }
        }
        return acctNumMasterIDMap;
    }

    /**
     * Unions the children of every use organization selected for a number. Example: 1001 used by A
     * and D, where A has children {B, C} and D has none, gives 1001 -> {B, C}. A number whose
     * organizations have no children gets no entry.
     */
    private Map<String, HashSet<Long>> buildAcctSubOrgsMap(Map<String, HashSet<Long>> acctOrgMap, Map<Long, HashSet<Long>> orgSubOrgs) {
        Map<String, HashSet<Long>> acctSubOrgsMap = new HashMap<>();
        for (Map.Entry<String, HashSet<Long>> entry : acctOrgMap.entrySet()) {
            String acctNum = entry.getKey();
            HashSet<Long> orgSets = entry.getValue();
            for (Long disOrg : orgSets) {
                Set<Long> subOrgs = orgSubOrgs.get(disOrg);
                if (subOrgs != null && !subOrgs.isEmpty()) {
                    acctSubOrgsMap.computeIfAbsent(acctNum, k -> new HashSet<>()).addAll(subOrgs);
                }
            }
        }
        return acctSubOrgsMap;
    }

    /**
     * Fills and returns the caller's map of parent to direct children, using only structure rows
     * whose view equals 10 and whose parent is a selected organization. Grandchildren are not
     * included.
     */
    private Map<Long, HashSet<Long>> getOrgSubOrgsMap(Map<Long, HashSet<Long>> orgSubOrgsMap, Set<Long> orgIds, Map<Long, String> orgNameMap) {
        // 按组织结构视图查询直接下级组织
        QFilter f2 = new QFilter("view", "=", 10);
        QFilter f3 = new QFilter("parent", "in", orgIds);
        Set<Long> subOrgs = new HashSet<>();
        try (DataSet dt = QueryServiceHelper.queryDataSet("getUseregParams", "bos_org_structure", "org,parent,name,fullname", new QFilter[]{f2, f3}, null)) {
            for (Row row : dt) {
                Long orgId = row.getLong("org");
                subOrgs.add(orgId);
                orgSubOrgsMap.computeIfAbsent(row.getLong("parent"), k -> new HashSet<>()).add(orgId);
            }
        }
        QFilter selectOrgIdFilter = new QFilter("id", "in", subOrgs);
        DynamicObject[] selectOrgInfos = BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter[]{selectOrgIdFilter});
        for (DynamicObject orgDynObj : selectOrgInfos) {
            orgNameMap.put(orgDynObj.getLong("id"), orgDynObj.getString("name"));
        }
        return orgSubOrgsMap;
    }

    /**
     * Returns account number to the child organizations holding a usage registration for the
     * account with that number and master id in the given account table. Empty inputs return an
     * empty map before any query.
     */
    private Map<String, HashSet<Long>> queryAcctDisRecordInSubOrgs(
            Set<Long> accountIds,
            Map<String, HashSet<Long>> acctSubOrgsMap,
            Map<String, Long> acctMaseterIDMap) {
        if (accountIds.isEmpty() || acctSubOrgsMap.isEmpty()) {
            return new HashMap<>(50);
        }
        // 当前页只会取一个标准账套下的科目
        Long accountID = BusinessDataServiceHelper.loadSingle(accountIds.iterator().next(), "bd_accountview").getLong("accounttable_id");
        StringBuilder useRegSqlByNumber = new StringBuilder();
        List<Object> accountAndOrgFilterParam = new ArrayList<>(10);

        useRegSqlByNumber.append(" select reg.fdataid fdataid, reg.fuseorgid fuseorgid, acct.fmasterid fmasterid, acct.fnumber ");
        useRegSqlByNumber.append(" from T_BD_AccountUseReg reg ");
        useRegSqlByNumber.append(" left join t_bd_account acct on reg.FDATAID = acct.fid ");
        useRegSqlByNumber.append(" where acct.faccounttableid = ? ");
        accountAndOrgFilterParam.add(accountID);
        // Each account adds one parenthesised group of number, master id and organization
        // placeholders, and the groups are joined by OR. Each placeholder's parameter is added in
        // the same order it appears in the text.
        useRegSqlByNumber.append("and (");
        for (Map.Entry<String, HashSet<Long>> acountSubOrgsMapEntry : acctSubOrgsMap.entrySet()) {
            String acountNumber = acountSubOrgsMapEntry.getKey();
            Set<Long> orgids = acountSubOrgsMapEntry.getValue();
            Long acctMaseterid = acctMaseterIDMap.get(acountNumber);
            useRegSqlByNumber.append("(");
            useRegSqlByNumber.append("acct.fnumber = ? ");
            accountAndOrgFilterParam.add(acountNumber);
            useRegSqlByNumber.append(" and acct.fmasterid= ? ");
            accountAndOrgFilterParam.add(acctMaseterIDMap.get(acountNumber));
            useRegSqlByNumber.append(" and reg.fuseorgid in (");
            for (Long orgid : orgids) {
                useRegSqlByNumber.append("?,");
                accountAndOrgFilterParam.add(orgid);
            }
            // Removes the trailing comma after the last placeholder. The org set is never empty,
            // because buildAcctSubOrgsMap only adds entries from non-empty child sets.
            useRegSqlByNumber.deleteCharAt(useRegSqlByNumber.length() - 1).append(" ) ");
            useRegSqlByNumber.append(")");
            useRegSqlByNumber.append(" or ");
        }
        // Removes " or" from the final " or ", leaving a space before the closing parenthesis.
        // Example: one account with orgs B and C ends as "in (?,? ) ) )" with parameters table id,
        // number, master id, B, C.
        useRegSqlByNumber.delete(useRegSqlByNumber.length() - 4, useRegSqlByNumber.length() - 1);
        useRegSqlByNumber.append(")");
        // Runs on the "gl" route. Rows are grouped by account number into sets, so duplicate
        // registrations for an organization collapse into one.
        Map<String, HashSet<Long>> params = DB.query(DBRoute.of("gl"), useRegSqlByNumber.toString(), accountAndOrgFilterParam.toArray(), rs -> {
            Map<String, HashSet<Long>> rsParams = new HashMap<>(16);
            while (rs.next()) {
                Long fuseorgid = rs.getLong("fuseorgid");
                String fnumber = rs.getString("fnumber");
                rsParams.computeIfAbsent(fnumber, k -> new HashSet<>()).add(fuseorgid);
            }
            return rsParams;
        });
        return params;
    }
}
