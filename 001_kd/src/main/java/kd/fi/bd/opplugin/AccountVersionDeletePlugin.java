/*
 * Deletes the latest version record of an accounting account in three stages that share one
 * AccountOpContext. A validator rejects a version when it is not open-ended, has child accounts,
 * vouchers, balances or personalized data, is the initial record, or when falling back to the
 * previous version would break date continuity or control strategy. The validator also records
 * which parent relations need re-mapping. beginOperationTransaction works out which earlier
 * account each deleted version maps back to, stores replacement parameters in the context and
 * starts the reference replacement asynchronously. afterExecuteOperationTransaction then, in a new
 * transaction, reopens previous versions, deletes the mapped records with their assignment,
 * exception and range rows, fixes parent leaf flags, and finally clears org caches.
 */
package kd.fi.bd.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.fi.bd.accounttableref.AccountTableRefServiceExcutor;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;
import kd.fi.bd.accounttableref.ExcuteCommonResult;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountVersionControlChecker;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.Dates;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceMonitor;

/**
 *
 * 删除会计科目版本化记录操作插件
 *
 **/
public class AccountVersionDeletePlugin extends AbstractOperationServicePlugIn {


    /**
     * Shared by the instance methods, by ClearControlCache and by the static log helper, which
     * adds a fixed prefix plus account id and number.
     */
    private static final Log log = LogFactory.getLog(AccountVersionDeletePlugin.class);

    /**
     * Requests every field that the validator and the transaction steps read, such as enddate,
     * startdate, parent, createorg and isleaf, so they are loaded on the operation's entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 将要预加载的字段加在这里
        e.getFieldKeys().add("accounttable");
        e.getFieldKeys().add("longnumber");
        e.getFieldKeys().add("level");
        e.getFieldKeys().add("parent");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("ctrlstrategy");
        e.getFieldKeys().add("useorg");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("isleaf");
    }

    /**
     * The timestamps around this method measure only the registration of the validator; validate()
     * itself runs later and is timed separately inside it.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        long startValidateTime = System.currentTimeMillis();
        log.info("删除版本化校验开始时间："+startValidateTime);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Writes one VERSION_DELETE log entry per selected account before any check runs,
                // so an attempt is logged even when validation later rejects it.
                List<OperationLogEntry> entryList = new ArrayList<>(10);
                for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                    DynamicObject account = extendedDataEntity.getDataEntity();
                    OperationLogEntry entry = new OperationLogEntry(
                            account.getLong("createorg_id"),
                            account.getLong("id"),
                            AccountOperationType.VERSION_DELETE,
                            Boolean.TRUE
                    );
                    entry.setNumber(account.getString("number"));
                    entry.setAccountName(account.getString("name"));
                    entryList.add(entry);
                }
                AccountOperationLogUtil.addLogEntryRow(entryList);

                long startInitTime = System.currentTimeMillis();
                log.info("AccountOpContext.init()开始时间："+startInitTime);
                // Initialises the operation context that beginOperationTransaction and
                // afterExecuteOperationTransaction later fetch with getContext, then seeds it with
                // parent and child ids taken from the selected entities.
                AccountOpContext.init();
                long endInitTime = System.currentTimeMillis();
                log.info("AccountOpContext.init()耗时："+(endInitTime-startInitTime));
                AccountOpContext ctx = AccountOpContext.getContext();

                AccountOpContext.initPidSubIds(ctx,getDataEntities());

                DynamicObject acct = null;
                DynamicObject createorg = null;
                String baseDataTableName = null;

                // The operating org comes from the createOrg option and is compared with each
                // account's creating org; a non-numeric value makes parseLong throw and stops
                // validation.
                Long useOrgID = Long.parseLong(this.getOption().getVariableValue("createOrg"));
                // Parent ids of accounts that pass every check in the first loop; after the loop
                // they are used to build the per-parent sub-account maps.
                Set<Long> pids = new HashSet<>();
                long startForTime = System.currentTimeMillis();
                log.info("for循环开始时间："+startForTime);
                for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                    acct = extendedDataEntity.getDataEntity();
                    long accId = acct.getLong("id");
                    long accMasterId = acct.getLong("masterid");
                    String accNumber = acct.getString("number");
                    createorg = acct.getDynamicObject("createorg");
                    // An account without a creating org is only logged and skipped, with no error
                    // message, so this loop does not fail it.
                    if (createorg == null) {
                        log("creator org is null", accId, accNumber);
                        continue;
                    }
                    // Only the org that created the account may delete its versions; any other
                    // operating org gets an error.
                    if (!useOrgID.equals(createorg.getPkValue())) {
                        log(" operator org is not creator org ", accId, accNumber);
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前业务组织不是基础数据的创建组织，不允许删除！",
                                "AccountVersionDeletePlugin_0", "fi-bd-opplugin", new Object[0]));
                        continue;
                    }

                    if (baseDataTableName == null) {
                        baseDataTableName = acct.getDataEntityType().getAlias();
                    }

                    if (baseDataTableName == null) {
                        baseDataTableName = acct.getDataEntityType().getAlias();
                    }
                    // Only the open-ended version may be deleted; compareDate returns 0 when the
                    // end date equals AccountVersionUtil.getEndDate(), the maximum end date used
                    // for current versions.
                    if (0 != AccountVersionUtil.compareDate(acct.getDate("enddate"), AccountVersionUtil.getEndDate())) {
                        log(" the version is not the latest version, not allow del ", accId, accNumber);
                        this.addMessage(extendedDataEntity, ResManager.loadKDString("当前版本不是该科目的最新版本化记录，不允许删除。",
                                "AccountVersionDeletePlugin_5", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
                        continue;
                    }

                    // Any bd_accountview row whose parent is this version id blocks deletion; the
                    // message tells the user to delete the children first or to edit via
                    // versioning.
                    if (QueryServiceHelper.exists(
                            "bd_accountview",
                            new QFilter("parent", "=", accId).toArray())) {
                        this.addMessage(extendedDataEntity, ResManager.loadKDString("存在下级科目引用，无法删除版本化记录。" +
                                        "1. 如果要删除该科目，请先删除其下级科目；" +
                                        " 2. 如果要修改科目内容，请点击科目科目版本化按钮，进入科目编辑界面进行修改",
                                "AccountviewDeleteValidator_9", "fi-bd-opplugin", new Object[0]),
                                ErrorLevel.Error);
                        continue;
                    }
                    long orgID = createorg.getLong("id");
                    // getCustomizedOrgInfos yields the names of orgs that personalized this
                    // account; they are joined with commas into the message, e.g. {A, B} becomes
                    // "A,B".
                    Set<String> customizedOrg = AccountVersionUtil.getCustomizedOrgInfos(accId, null);
                    if (!customizedOrg.isEmpty()) {
                        final String errTip = String.join(",", customizedOrg);
                        this.addMessage(extendedDataEntity, String.format(
                                ResManager.loadKDString(
                                        "请先删除下级核算组织该科目的个性化数据。个性化过该科目的组织为：%s",
                                        "AccountVersionDeletePlugin_21", "fi-bd-opplugin", new Object[0]),
                                errTip), ErrorLevel.Error);
                        continue;
                    }
                    // 校验凭证引用
                    if(!isSharded()){
                        SqlBuilder sqlBuilder = new SqlBuilder();
                        sqlBuilder.append("select TOP 1 fid from t_gl_voucherentry where faccountid = ? ", new Object[]{accId});
                        boolean existVoucher = isExistVoucher(sqlBuilder);
                        if(existVoucher){
                            this.addMessage(extendedDataEntity, ResManager.loadKDString("当前选择的版本化记录存在凭证引用，不允许删除。",
                                    "AccountVersionDeletePlugin_22", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
                            continue;
                        }
                    }
                    //期初、凭证校验
                    if (BizHappenUtils.existsOnOrgDomain(accMasterId, useOrgID, acct.getDate("startdate"))) {
                        log(" exist balance during current period or later, not allow del ", accId, accNumber);
                        this.addMessage(extendedDataEntity, ResManager.loadKDString(
                                "当前选择的版本化记录存在凭证、初始化或科目表版本化对照产生的余额数据，不允许删除。",
                                "AccountVersionDeletePlugin_8", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
                        continue;
                    }

                    // An initial version whose id equals its masterid is always rejected here; the
                    // two customization checks only choose a more specific message before the
                    // generic one.
                    boolean isInitVersion = AccountVersionUtil.isAccountInitVersion(acct, useOrgID);
                    if (isInitVersion && accId == acct.getLong("masterid")) {

                        Set<String> customizedChildOrgs = AccountVersionUtil.getCustomizedOrgInfos(accId, null);
                        if (!customizedChildOrgs.isEmpty()) {
                            log(" is customized by sub orgs, not allow del ", accId, accNumber);
                            final String errTip = String.join(",", customizedChildOrgs);
                            this.addMessage(extendedDataEntity, String.format(
                                    ResManager.loadKDString("请先删除下级核算组织该科目的个性化数据。个性化过该科目的组织为：%s",
                                            "AccountVersionDeletePlugin_21", "fi-bd-opplugin", new Object[0]),
                                    errTip), ErrorLevel.Error);
                            continue;
                        }
                        if (AccountVersionUtil.isAccountCustomizedByOrgs(accId, Collections.singleton(orgID))) {
                            log(" is customized on current org, not allow del ", accId, accNumber);
                            this.addMessage(extendedDataEntity, ResManager.loadKDString(
                                    "请先删除个性化数据，再删除版本化记录。",
                                    "AccountVersionDeletePlugin_11", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
                            continue;
                        }
                        log(" is init record, pls delete on account list ", accId, accNumber);
                        this.addMessage(extendedDataEntity, ResManager.loadKDString(
                                "会计科目的初始记录请在会计科目列表删除。",
                                "AccountVersionDeletePlugin_15", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
                        continue;
                    }

                    // The previous-version checks are skipped when the operation carries the
                    // isassign option variable.
                    if(!this.getOption().containsVariable("isassign")){
                        Optional<DynamicObject> lastAccountVersion = AccountVersionUtil.findPreviousAccountVersion(acct, useOrgID);

                        if (lastAccountVersion.isPresent()) {
                            // 上一版本的创建组织
                            long lastCreateOrgId = lastAccountVersion.get().getLong("createorg_id");
                            // When the previous version was created by another org, that version
                            // takes over after deletion, so the org's remaining versions plus it
                            // must still form one unbroken chain of dates.
                            if(lastCreateOrgId != useOrgID) {
                                // 除开将要删除的版本之外的，其他版本日期
                                DynamicObjectCollection usingAccVersions =
                                        AccountVersionUtil.listAccountFullVersion(accId, accMasterId, accNumber, useOrgID,
                                                "id,number,startdate,enddate");
                                // Drops the version being deleted, so only the versions that
                                // remain take part in the date check.
                                usingAccVersions.removeIf(x -> x.getLong("id") == accId);
                                List<Tuple<Date, Date>> versionDates = new ArrayList<>(2);
                                for(DynamicObject usingAccVersion: usingAccVersions) {
                                    versionDates.add(Tuple.create(usingAccVersion.getDate("startdate"),usingAccVersion.getDate("enddate")));
                                }
                                versionDates.add(
                                        Tuple.create(
                                                lastAccountVersion.get().getDate("startdate"),
                                                lastAccountVersion.get().getDate("enddate")
                                        )
                                );
                                // checkVersionDates returns false on overlap, a gap, or a chain
                                // that does not span from the initial begin date to the maximum
                                // end date; the dates are logged and the user is told to unassign
                                // or version instead.
                                if(!checkVersionDates(versionDates)) {
                                    // 版本间存在重叠或者不连续时，进行不可逆提示
                                    log.info("AccountVersionDeletePlugin wrong_dates:" + String.join(", ",
                                            versionDates.stream()
                                                    .map(x -> String.format("[%s,%s]", x.item1,x.item2))
                                                    .collect(Collectors.toList())));
                                    // Loads the previous version's creating org name from cache
                                    // only to show it, with the previous dates, in the error text.
                                    String candiateOrg = BusinessDataServiceHelper.loadSingleFromCache(
                                            lastCreateOrgId,"bos_org", "name").getString("name");
                                    String startDate = DateUtils.formatString(lastAccountVersion.get().getDate("startdate"), "yyyy-MM-dd");
                                    String endDate = DateUtils.formatString(lastAccountVersion.get().getDate("enddate"), "yyyy-MM-dd");
                                    this.addMessage(extendedDataEntity, String.format(
                                            ResManager.loadKDString("当前科目的版本化记录已经不可逆（可能的候选科目版本为创建组织：%1$s， " +
                                                            "开始日期：%2$s，结束日期：%3$s），请通过取消分配或在当前科目上版本化修改实现科目需求。",
                                                    "AccountVersionDeletePlugin_24", "fi-bd-opplugin", new Object[0]),
                                            candiateOrg, startDate, endDate), ErrorLevel.Error);
                                    continue;
                                }
                            }
                            // Checks control strategy as if the previous version replaced the
                            // deleted one (accId passed as the record being removed), over all
                            // check types and all account property types.
                            AccountVersionControlChecker.Result ctrolResult =
                                    AccountVersionControlChecker.checkAccountControl(
                                            lastAccountVersion.get(),
                                            useOrgID,
                                            new AccountVersionControlChecker.DelRevisionOrgAccountFunction(),
                                            true,
                                            accId,
                                            AccountVersionControlChecker.CheckType.allTypes(),
                                            AccountVersionControlChecker.AccPropType.allTypes()
                                    );

                            // Each failing status maps to its own message template whose %s is
                            // filled with getErrMsg(); an unlisted status throws
                            // IllegalStateException and aborts validation.
                            if (AccountVersionControlChecker.Status.SUCCESS != ctrolResult.getStatus()) {
                                log(" it could not fulfull the ctrol strategy after deleting: " + ctrolResult.getStatus(), accId, accNumber);
                                String msgTempate = null;
                                if (AccountVersionControlChecker.Status.ACC_UP_FAIL == ctrolResult.getStatus()) {
                                    msgTempate = ResManager.loadKDString(
                                            "删除当前版本后，不满足当前组织科目上下级管控校验：%s",
                                            "AccountVersionDeletePlugin_17", "fi-bd-opplugin", new Object[0]);
                                } else if (AccountVersionControlChecker.Status.PARTENT_ORG_FAIL == ctrolResult.getStatus()) {
                                    msgTempate = ResManager.loadKDString(
                                            "删除当前版本后，不满足上级组织同一科目上下级管控校验：%s",
                                            "AccountVersionDeletePlugin_18", "fi-bd-opplugin", new Object[0]);
                                } else if (AccountVersionControlChecker.Status.CHILD_ORG_FAIL == ctrolResult.getStatus()) {
                                    msgTempate = ResManager.loadKDString(
                                            "删除当前版本后，不满足下级组织同一科目上下级管控校验：%s",
                                            "AccountVersionDeletePlugin_19", "fi-bd-opplugin", new Object[0]);
                                } else if (AccountVersionControlChecker.Status.ASSGIN_ACC_FAIL == ctrolResult.getStatus()) {
                                    msgTempate = ResManager.loadKDString(
                                            "删除当前版本后，不满足分配科目的上下级管控校验：%s",
                                            "AccountVersionDeletePlugin_20", "fi-bd-opplugin", new Object[0]);
                                } else {
                                    throw new IllegalStateException("not implemented check control type: " + ctrolResult.getStatus());
                                }
                                this.addMessage(extendedDataEntity, String.format(msgTempate, ctrolResult.getErrMsg()), ErrorLevel.Error);
                                continue;
                            }
                            log("is ready to delete", accId, accNumber);
                        }
                    }
                    // A parent_id of 0 means a top-level account, which needs no parent
                    // re-mapping.
                    if (acct.getLong("parent_id") != 0) {
                        pids.add(acct.getLong("parent_id"));
                    }
                }
                long endForTime = System.currentTimeMillis();
                log.info("for循环校验结束时间："+ (endForTime-startForTime));

                // Both maps are keyed by parent id: one gives sub-accounts from
                // filterAccountsNoChildVersioning, the other from filterAccountsWithBalanceDown,
                // each for the operating org.
                Map<Long, Set<Long>> parentIdSubIds = AccountVersionUtil.filterAccountsNoChildVersioning(pids, useOrgID);
                Map<Long, Set<Long>> parentIdAddsubIds = AccountVersionUtil.filterAccountsWithBalanceDown(pids, useOrgID);
                // Second pass over survivors only; entities that already got an error in the first
                // loop are skipped.
                for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                    if (this.getFalseDataEntities().contains(extendedDataEntity)) {
                        continue;
                    }
                    acct = extendedDataEntity.getDataEntity();
                    // Repeats the business-happened check with the account's own createorg_id
                    // instead of the operating org.
                    if (BizHappenUtils.existsOnOrgDomain(
                            acct.getLong("masterid"),
                            acct.getLong("createorg_id"),
                            acct.getDate("startdate")
                    )) {
                        this.addMessage(extendedDataEntity, ResManager.loadKDString("科目该版本已有业务发生，无法删除。",
                                "AccountVersionDeletePlugin_6", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
                        continue;
                    }

                    long parentId = acct.getLong("parent_id");
                    if (parentId != 0) {
                        long id = acct.getLong("id");
                        Set<Long> subIds = parentIdSubIds.get(parentId);
                        // When the parent has no listed sub-accounts, this version is registered
                        // as new id and its parent as old id for the creating org and for its
                        // child orgs, so references are remapped onto the parent.
                        if (subIds == null || subIds.isEmpty()) {
                            ctx.prepareServiceParam(acct.getLong("createorg_id"), acct.getLong("accounttable_id"),
                                    acct.getDate("startdate"), id, parentId);
                            refrectAccountNewToOldFunc(ctx, id, acct.getLong("createorg_id"), acct.getLong("accounttable_id"), acct.getDate("startdate"), parentId);
                        } else {
                            Set<Long> subAddIds = parentIdAddsubIds.get(parentId);
                            // Rejects only when the parent has more than one listed sub-account
                            // and this id appears in both the sub-id set and the balance set for
                            // that parent.
                            if (subIds.size() > 1 && subIds.contains(id) && subAddIds != null && subAddIds.contains(id)) {
                                this.addMessage(extendedDataEntity, ResManager.loadKDString(
                                        "当前科目为上级科目版本化新增的第一个下级科目，请先删除其他同级科目。",
                                        "AccountVersionDeletePlugin_16", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
                                continue;
                            }
                        }
                    }
                }
            }

            // Returns true as soon as the query yields one row, which with TOP 1 is at most one.
            public boolean isExistVoucher(SqlBuilder sqlBuilder){
                boolean existVoucher  = DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<Boolean>() {
                    @Override
                    public Boolean handle(ResultSet rs) throws Exception {
                        return  rs.next() ? true:false;
                    }
                });
                return existVoucher;
            }

            // A sharded voucher table disables the direct voucher-entry SQL in validate().
            public boolean isSharded(){
                return DB.isSharded("t_gl_voucher");
            }
        });
        long endValidateTime = System.currentTimeMillis();
        log.info("删除版本化校验耗时："+ (endValidateTime-startValidateTime));
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only open-ended versions are processed below; the ids collected here drive both mapping
        // queries.
        long startBeginOpTranTime = System.currentTimeMillis();
        super.beginOperationTransaction(e);
        AccountOpContext ctx = AccountOpContext.getContext();
        List<Long> latestVersionAcctIds = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject acct : e.getDataEntities()) {
            if (0 == AccountVersionUtil.compareDate(acct.getDate("enddate"), AccountVersionUtil.getEndDate())) {
                latestVersionAcctIds.add(acct.getLong("id"));
            }
        }
        if(!latestVersionAcctIds.isEmpty()){
            Map<Long, Set<Map<String,Object>>> newIdOldInfos = new HashMap<>();
            boolean addParentId=false;
            // Pairs each deleted version t1 with rows t2 of the same master and creating org whose
            // end date equals t1's start date, i.e. the version it directly follows; ids are
            // inlined through AccountVersionUtil.getIds.
            StringBuilder sql = new StringBuilder("select t1.fid newacctid, t1.flevel newlevel, t1.fparentid newparentid, t2.fid oldacctid, t2.flevel oldlevel, t1.fcreateorgid createorgid,t1.faccounttableid tableid,t1.fstartdate startdate,t2.fstartdate oldstartdate from t_bd_account t1,t_bd_account t2 where t1.fmasterid=t2.fmasterid and t1.fcreateorgid=t2.fcreateorgid and t1.fstartdate=t2.fenddate and t1.fid in ("
            ).append(AccountVersionUtil.getIds(latestVersionAcctIds)).append(')');
            try(DataSet dt = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sql.toString())){
                for(Row row:dt){
                    // E.g. newlevel 3 and oldlevel 2 give a step of one, meaning the new version
                    // sits one level below the old one; this sets one flag for the whole batch.
                    if((int)row.getInteger("newlevel") == (int)row.getInteger("oldlevel") +1){
                        addParentId=true;
                    }
                    // Groups the candidate previous versions by the id of the version being
                    // deleted; each candidate keeps the fields needed to build a mapping.
                    Set<Map<String,Object>> oldInfos = newIdOldInfos.computeIfAbsent(row.getLong("newacctid"),k->new HashSet<>());
                    Map<String,Object> oldInfo =new HashMap<>(2);
                    oldInfo.put("startdate",row.getDate("startdate"));
                    oldInfo.put("oldstartdate",row.getDate("oldstartdate"));
                    oldInfo.put("createorgid",row.getLong("createorgid"));
                    oldInfo.put("tableid",row.getLong("tableid"));
                    oldInfo.put("oldacctid",row.getLong("oldacctid"));
                    oldInfo.put("newparentid",row.getLong("newparentid"));
                    oldInfo.put("exlevel", (int)row.getInteger("newlevel")-(int)row.getInteger("oldlevel"));
                    oldInfos.add(oldInfo);
                }
            }
            // For each deleted version, picks the candidate with the latest old start date and
            // builds the mappings from it.
            for(Map.Entry<Long, Set<Map<String,Object>>> newIdOldInfosEntry: newIdOldInfos.entrySet()){
                long newacctid=newIdOldInfosEntry.getKey();
                long createOrgId=0;
                long tableid=0;
                long newparentid=0;
                Date startdate=null;
                Date maxDate=null;
                long maxoldacctid = 0;
                Set<Map<String,Object>> oldInfos = newIdOldInfosEntry.getValue();
                for(Map<String,Object> oldInfo:oldInfos){
                    // Because addParentId is one batch-wide flag, once any row had a level step of
                    // one, only candidates with exlevel 1 count for every account.
                    if(addParentId && (int)oldInfo.get("exlevel")!=1){
                        continue;
                    }
                    Date oldstartdate = (Date)oldInfo.get("oldstartdate");
                    // The first accepted candidate supplies parent, org, table and start date;
                    // later ones only replace maxDate and the old id when compareDate returns -1,
                    // meaning the current maxDate is earlier.
                    if(maxDate==null){
                        maxDate=oldstartdate;
                        newparentid=(long) oldInfo.get("newparentid");
                        createOrgId=(long) oldInfo.get("createorgid");
                        tableid=(long) oldInfo.get("tableid");
                        startdate=(Date)oldInfo.get("startdate");
                        maxoldacctid = (long) oldInfo.get("oldacctid");
                        continue;
                    }
                    if(-1 ==AccountVersionUtil.compareDate(maxDate, oldstartdate)){
                        maxDate=oldstartdate;
                        maxoldacctid = (long) oldInfo.get("oldacctid");
                    }
                }
                if(maxDate!=null){
                    // When the level grew by one, the new parent is queued for deletion in the
                    // context and mapped back to the old account for the creating org and its
                    // child orgs.
                    if(addParentId) {
                        ctx.getDeletePids().add(newparentid);
                        ctx.prepareServiceParam(createOrgId,  tableid,
                                startdate, newparentid, maxoldacctid);
                        refrectAccountNewToOldFunc(ctx,newparentid, createOrgId,  tableid,
                                startdate, maxoldacctid);
                    } else {
                        refrectAccountNewToOldFunc(ctx,newacctid, createOrgId,  tableid,
                                startdate, maxoldacctid);
                    }
                    // The mapping from the deleted version to the chosen old account is always
                    // registered for the creating org itself.
                    ctx.prepareServiceParam(createOrgId,  tableid,
                            startdate, newacctid, maxoldacctid);
                }
            }

            /* [createtime, orgid, accountTableId, date, newid, oldid] */
            Map<Long,Object[]> personIdParams = new HashMap<>();
            // Collects deleted versions that no prepared mapping lists as a new account id; they
            // are mapped to other orgs' versions below.
            for(Long id:latestVersionAcctIds){
                boolean hasLatestVersion = false;
                for (Map.Entry<String, AccountTableRefServiceParam> paramEntry : ctx.getRefServiceParam().entrySet()) {
                    AccountTableRefServiceParam param = paramEntry.getValue();
                    if(param.getAccountTableRef().getNewAccountIdSet().contains(id)){
                        hasLatestVersion = true;
                        break;
                    }
                }
                if(!hasLatestVersion) {
                    personIdParams.put(id,null);
                }
            }
            if(!personIdParams.isEmpty()) {
                // Finds versions of the same master and level created by another org whose record
                // has an exception row for a use org equal to this version's creating org;
                // getSufFixSql closes the IN list.
                try(DataSet dataset = DB.queryDataSet(
                                this.getClass().getName(),
                                DBRoute.of("gl"),
                                StringUtils.join(new Object[]{"SELECT t1.fid newid,t2.fid oldid,t1.fcreateorgid neworgid,t1.faccounttableid accounttable,t1.fstartdate versiondate,"
                                                + "t2.fcreatetime createtime FROM t_bd_account t1,t_bd_account t2,t_bd_accountexc t3 WHERE t1.fmasterid=t2.fmasterid AND "
                                                + "t1.fcreateorgid<>t2.fcreateorgid AND t2.fid=t3.FDATAID AND t1.fcreateorgid=t3.FUSEORGID and t1.flevel=t2.flevel and t1.fid in (",
                                        this.getSufFixSql(personIdParams.keySet())}))){
                    for(Row row:dataset){
                        Date createtime=row.getDate("createtime");
                        long newId=row.getLong("newid");
                        long oldId=row.getLong("oldid");
                        long createorgId=row.getLong("neworgid");
                        long accounttableId=row.getLong("accounttable");
                        Date versiondate=row.getDate("versiondate");
                        Object[] params = personIdParams.get(newId);
                        // Keeps, per new id, the row with the latest createtime; e.g. rows created
                        // at t1 and later t2 leave only the t2 row.
                        if(params==null){
                            params = new Object[]{createtime,createorgId, accounttableId, versiondate, newId,  oldId};
                        } else if(createtime.after((Date) params[0])){
                            params = new Object[]{createtime,createorgId, accounttableId, versiondate, newId,  oldId};
                        }
                        personIdParams.put(newId,params);
                    }
                }

                long startPrepareTime = System.currentTimeMillis();
                for(Map.Entry<Long, Object[]> personIdParamsEntry: personIdParams.entrySet()){
                    Object[] params = personIdParamsEntry.getValue();
                    // A null entry means the query found no candidate, so nothing is registered
                    // for that account.
                    if(params==null){
                        continue;
                    }
                    // Remembers the pair {old id, org} so updateControlTable can rewrite the
                    // t_bd_account_u row for it after the delete.
                    ctx.getSelfDomParams().add(new Object[]{params[5],params[1]});
                    ctx.prepareServiceParam((Long)params[1],(Long)params[2],(Date)params[3], (Long)params[4], (Long)params[5]);
                    refrectAccountNewToOldFunc(ctx, (Long)params[4], (Long)params[1], (Long)params[2], (Date)params[3], (Long)params[5]);
                }
                long endPrepareTime = System.currentTimeMillis();
                log.info("结转科目关系耗时："+ (endPrepareTime-startPrepareTime));

            }

            // Runs after all mappings are collected; the replacement itself happens on another
            // thread.
            excuteNonTxService(ctx.getRefServiceParam());
        }
        long endBeginOpTranTime = System.currentTimeMillis();
        log.info("beginOperationTransaction耗时："+ (endBeginOpTranTime -  startBeginOpTranTime));
    }

    /**
     * 为创建组织及其下级组织准备科目对照参数
     * @param ctx 上下文
     * @param newacctid 新科目id
     * @param createOrgId 创建组织id
     * @param tableid 科目表id
     * @param startdate 该版本的 开始日期
     * @param maxoldacctid 旧版本科目id
     */
    private void refrectAccountNewToOldFunc(AccountOpContext ctx, long newacctid, long createOrgId, long tableid, Date startdate, long maxoldacctid){
        // Registers the same new-to-old mapping for each org returned by listAllChildOrgs for the
        // creating org; a null result adds nothing.
        Set<Long> childrenOrgIds = BDUtil.listAllChildOrgs(createOrgId, true);
        if (Objects.nonNull(childrenOrgIds)) {
            for (Long childOrgId : childrenOrgIds) {
                ctx.prepareServiceParam(childOrgId, tableid,
                        startdate, newacctid, maxoldacctid);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        long startAfterTime = System.currentTimeMillis();
        super.afterExecuteOperationTransaction(e);
        // Reads the mappings prepared in beginOperationTransaction; their keys are the versions
        // reopened and their values the records deleted.
        AccountOpContext ctx = AccountOpContext.getContext();
        Map<String, AccountTableRefServiceParam> refServiceParamMap = ctx.getRefServiceParam();
        long useOrgID = Long.parseLong(this.getOption().getVariableValue("createOrg"));
        Set<Long> useorgIdSet= new HashSet<>(10);

        // Works in a new transaction separate from the operation's; any exception marks it for
        // rollback and is rethrown, so none of these deletes or updates persist.
        try (TXHandle txHandle = TX.requiresNew()){
            try {
                //删除数据库中的版本化对照关系
                Set<Long> updateIds = new HashSet<>(),delIds=new HashSet<>();
                for (Map.Entry<String, AccountTableRefServiceParam> refServiceParamMapEntry : refServiceParamMap.entrySet()) {
                    AccountTableRefServiceParam param = refServiceParamMapEntry.getValue();
                    AccountRef accountRef = param.getAccountTableRef().getAccountRef();
                    // Keys of each old-and-new map go to updateIds, whose end dates are reset;
                    // values go to delIds, which are deleted.
                    updateIds.addAll(accountRef.getOldAndNewAccountRef().keySet());
                    delIds.addAll(accountRef.getOldAndNewAccountRef().values());
                }
                // Adds parents queued for deletion by beginOperationTransaction when a new version
                // had been placed one level lower.
                delIds.addAll(ctx.getDeletePids());
                // When no mapping produced anything to delete, the operation's own entities are
                // deleted instead.
                if(delIds.isEmpty()){
                    for(DynamicObject obj:e.getDataEntities()){
                        delIds.add(obj.getLong("id"));
                    }
                }

                //查询出 需要清缓存的 科目version表的useorg。
                useorgIdSet = queryUseOrgids(delIds);

                /* 需要将上一版本的结束日期设为最大值 */
                updateEndDate4LastAccount(updateIds, useOrgID);

                if (!delIds.isEmpty()) {
                    // Loads the records before deleting them so delRelateExcRecord can still read
                    // masterid, id and number afterwards.
                    Map<Object, DynamicObject> delAccMap = BusinessDataServiceHelper.loadFromCache(delIds.toArray(new Long[0]),
                            "bd_accountview");

                    deleteAndUpdateParentAccount(delIds);

                    // Runs after the records are deleted but before updateControlTable removes the
                    // assignment rows that delRelateExcRecord reads.
                    delAccMap.values().forEach(this::delRelateExcRecord);
                    updateControlTable(ctx, delIds);
                }
            } catch (Exception exception){
                txHandle.markRollback();
                throw exception;
            }
        }
        //最后清除缓存。
        PerformanceMonitor.watch(new ClearControlCache(useOrgID, useorgIdSet),10,useorgIdSet);
        long endAfterTime = System.currentTimeMillis();
        log.info("afterExecuteOperationTransaction耗时："+ (endAfterTime-startAfterTime));
    }

    /**
     * Builds one placeholder per id, e.g. {5, 7} gives "in ( ?,? )", and returns the distinct use
     * orgs found in the assignment table.
     */
    private Set<Long> queryUseOrgids(Set<Long> delIds) {
        Set<Long> useorgIdSet;
        // A null or empty input is returned as is, so callers get no use orgs.
        if(delIds == null || delIds.size() == 0){
            return delIds;
        }
        List<Object> acctountSqlParams = new ArrayList<>(10);

        StringBuilder acctountSql = new StringBuilder();
        acctountSql.append(" select fuseorgid from t_bd_accountusereg where fdataid in ( ");
        delIds.forEach(k->acctountSql.append("?,"));
        acctountSqlParams.addAll(delIds);
        acctountSql.deleteCharAt(acctountSql.length()-1).append(" ) ");
        useorgIdSet = (Set<Long>)DB.query(DBRoute.of("gl"),acctountSql.toString(),acctountSqlParams.toArray(),rs->{
            Set<Long> returnObjs = new HashSet<>(10);
            while (rs.next()){
                returnObjs.add(rs.getLong("fuseorgid"));
            }
            return returnObjs;
        }) ;

        return useorgIdSet;
    }

    /**
     * Supplier handed to PerformanceMonitor.watch so cache clearing runs through the monitor;
     * get() always returns TRUE once clearing has finished.
     */
    private static class ClearControlCache implements Supplier<Boolean> {

        private long useOrgId;

        private Set<Long> useorgIdSet;

        public ClearControlCache(long useOrgId, Set<Long> useorgIdSet) {
            this.useOrgId = useOrgId;
            this.useorgIdSet = useorgIdSet;
        }

        @Override
        public Boolean get() {
            clearControlCache(useOrgId, useorgIdSet);
            return Boolean.TRUE;
        }

        private void clearControlCache(long useOrgId, Set<Long> useorgIdSet) {
            long startBeginOpTranTime = System.currentTimeMillis();

            // Clears caches for the operating org's children plus every collected use org; one
            // reused single-element list is passed to refreshBaseDataUseRange per org.
            Set<Long> childOrg = BDUtil.getAllChildrenOrgIds(useOrgId, true);
            if(useorgIdSet != null && useorgIdSet.size() > 0){
                childOrg.addAll(useorgIdSet);
            }
            BaseDataService baseDataService = new BaseDataService();
            List<Long> singletonList = new ArrayList<>(1);

            for (Long orgId : childOrg) {
                singletonList.clear();
                singletonList.add(orgId);
                baseDataService.clearBaseDataFilterCache("bd_accountview", orgId);
                BaseDataServiceHelper.refreshBaseDataUseRange("bd_accountview", singletonList);
            }
            if(DebugTrace.enable()){
                log.info("clearControlCache finish times："+ (System.currentTimeMillis() - startBeginOpTranTime));
            }
        }
    }

    /**
     * Only when AccountVersionUtil.personalize holds: gathers all records with the same master and
     * number, walks up the org tree to find exception data ids, then deletes exception rows for
     * those ids in every org this account is assigned to.
     */
    private void delRelateExcRecord(DynamicObject dyo) {
        long useOrgId = Long.parseLong(this.getOption().getVariableValue("createOrg"));
        long masterId = dyo.getLong("masterid");
        long accId = dyo.getLong("id");
        String number = dyo.getString("number");

        if (AccountVersionUtil.personalize(useOrgId, masterId, accId, number)) {
            Set<Long> delDataIds = new HashSet<>();
            Set<String> sameMasterDataIds =
                QueryServiceHelper.query(
                    "bd_accountview","id",
                    new QFilter[] { new QFilter("masterid", "=", masterId), new QFilter("number", "=", number)})
                .stream()
                .map(d -> String.valueOf(d.getLong("id")))
                .collect(Collectors.toSet());

            if (!sameMasterDataIds.isEmpty()) {
                constructDelData(sameMasterDataIds, delDataIds, useOrgId, useOrgId);

                if (!delDataIds.isEmpty()) {
                    // The account id is formatted into the SQL as a number; the query lists the
                    // orgs this record is assigned to.
                    String accAssignSql =
                        String.format("select fuseorgid from t_bd_accountusereg where fdataid = %s", accId);

                    List<Long> assignOrgIds = new ArrayList<>(8);
                    Row row = null;

                    try(DataSet dt =
                            DB.queryDataSet(AccountVersionUtil.class.getName(),
                                    DBRoute.of("gl"), accAssignSql)) {

                        while (dt.hasNext()) {
                            row = dt.next();
                            assignOrgIds.add(row.getLong("fuseorgid"));
                        }
                    }

                    if (!assignOrgIds.isEmpty()) {
                        Set<String> dataIds =
                            delDataIds.stream().map(z -> String.valueOf(z))
                            .collect(Collectors.toSet());

                        String delOverExcSql =
                            String.format("delete from t_bd_accountexc where fdataid in (%s) AND fuseorgid in (%s)",
                                String.join(",",dataIds),
                                String.join(",",assignOrgIds.stream().map(x ->x.toString()).collect(Collectors.toSet())));

                        DB.execute(DBRoute.of("gl"), delOverExcSql);
                    }
                }
            }

        }
    }

    /**
     * Climbs the org structure from iterUseOrgId: at each parent it looks for an exception row
     * created by that parent among the same-master ids and records the id found in delDataIds.
     */
    private void constructDelData(Set<String> sameMasterDataIds, Set<Long> delDataIds, long iterUseOrgId,
        long useOrgId) {
        long parentOrg = getParentOrg(iterUseOrgId);

        // A parent of 0 means getParentOrg found no structure row, which ends the climb.
        if (parentOrg == 0) {
            return;
        }

        String ids = String.join(",", sameMasterDataIds);
        String sql = String.format("select fdataid id from t_bd_accountexc where fdataid in (%s) and fcreateorgid = %s",
                ids, parentOrg);
        long accountId = 0;

        try(DataSet dt =
            DB.queryDataSet(
                this.getClass().getName(),
                DBRoute.of("gl"),
                sql)) {

            // If several rows match, the id from the last row read is kept.
            for(Row row:dt){
                accountId=row.getLong("id");
            }
        }

        // When the parent created no exception row for these ids, the search continues one level
        // higher.
        if (accountId == 0) {
            constructDelData(sameMasterDataIds, delDataIds, parentOrg, useOrgId);
        }

        delDataIds.add(accountId);

        String sql2 = String.format("select count(fdataid) count from t_bd_accountusereg where fdataid = %s and fuseorgid = %s",
                accountId, useOrgId);
        int count = 0;

        try(DataSet dt =
            DB.queryDataSet(
                this.getClass().getName(),
                DBRoute.of("gl"),
                sql2)) {

            for(Row row:dt){
                count= row.getInteger("count");
            }
        }

        // When the found id is not assigned to the original use org, the climb continues one level
        // higher.
        if (count == 0) {
            constructDelData(sameMasterDataIds, delDataIds, parentOrg, useOrgId);
        }
    }

    /**
     * Reads the parent from the bos_org_structure row for this org with view 10; returns 0 when no
     * row exists.
     */
    private Long getParentOrg(long useOrgId) {
        QFilter q1 = new QFilter("org", "=", useOrgId);
        QFilter q2 = new QFilter("view", "=", 10);
        DynamicObject dyo = QueryServiceHelper.queryOne(
            "bos_org_structure",
            "parent",
            new QFilter[] { q1, q2});

        if (dyo != null) {
            return dyo.getLong("parent");
        }

        return 0L;
    }

    /**
     * Removes assignment, exception, use-range and r2/r3 rows for every deleted id; the IN lists
     * reuse one suffix built by getSufFixSql.
     */
    private void updateControlTable(AccountOpContext ctx, Set<Long> delIds) {
        String sufFixSql = getSufFixSql(delIds);
        DB.execute(
            DBRoute.of("gl"),
            getSql("delete from t_bd_accountusereg where fdataid in (", sufFixSql));
        DB.execute(
            DBRoute.of("gl"),
            getSql("delete from t_bd_accountexc where fdataid in (", sufFixSql));

        // For pairs recorded in selfDomParams, the t_bd_account_u row is deleted then inserted, so
        // exactly one row per {data id, org} remains.
        if (!ctx.getSelfDomParams().isEmpty()) {

            List<Object[]> insertRParams = new ArrayList(ctx.getSelfDomParams().size());

            for (Object[] selfParam : ctx.getSelfDomParams()) {
                insertRParams.add(new Object[] {selfParam[0], selfParam[1]});
            }

            if (!insertRParams.isEmpty()) {
                DB.executeBatch(
                    DBRoute.of("gl"),
                    "delete from t_bd_account_u where fdataid = ? and fuseorgid = ?", insertRParams);
                DB.executeBatch(
                    DBRoute.of("gl"),
                    "insert into t_bd_account_u(fdataid,fuseorgid) values(?,?)", insertRParams);
            }
        }

        DB.execute(
            DBRoute.of("gl"),
            getSql("delete from t_bd_account_u where fdataid in (", sufFixSql));
        DB.execute(
            DBRoute.of("gl"),
            getSql("delete from t_bd_account_r2 where fid in (", sufFixSql));
        DB.execute(
            DBRoute.of("gl"),
            getSql("delete from t_bd_account_r3 where fid in (", sufFixSql));
    }

    /**
     * Collects the parents of the records before deleting them, because their parent field cannot
     * be read afterwards.
     */
    private void deleteAndUpdateParentAccount(Set<Long> delIds) {
        Set<Long> parentIds = new HashSet();

        Row row = null;

        try(DataSet dt =
            QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "bd_accountview",
                "parent",
                new QFilter[] { new QFilter("id", "in", delIds), new QFilter("parent", "!=", 0)},
                null)) {

            while (dt.hasNext()) {
                row = dt.next();
                parentIds.add(row.getLong("parent"));
            }
        }

        // Deletes through DeleteServiceHelper for the bd_accountview entity, not with raw SQL.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bd_accountview"), delIds.toArray());

        Set<Long> hasSubIds = new HashSet();

        try(DataSet dt =
            QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "bd_accountview",
                "parent",
                new QFilter[] { new QFilter("parent", "in", parentIds)},
                null)) {

            while (dt.hasNext()) {
                row = dt.next();
                hasSubIds.add(row.getLong("parent"));
            }
        }

        // Parents that still have any child keep their leaf flag; the rest become leaves and are
        // saved.
        parentIds.removeAll(hasSubIds);

        if (!parentIds.isEmpty()) {
            DynamicObject[] parentDyos =
                BusinessDataServiceHelper.load(
                    parentIds.toArray(),
                    EntityMetadataCache.getDataEntityType("bd_accountview"));

            for (DynamicObject parentDyo : parentDyos) {
                parentDyo.set("isleaf", true);
            }

            SaveServiceHelper.update(parentDyos);
        }

    }

    /**
     * Resets the end date to the maximum only for versions created by the operating org, which
     * makes them current again; all loaded rows are saved.
     */
    private void updateEndDate4LastAccount(Set<Long> updateIds, long useOrgID){
        if(!updateIds.isEmpty()){
            DynamicObject[] parentDyos =
                    BusinessDataServiceHelper.load(
                            updateIds.toArray(),
                            EntityMetadataCache.getDataEntityType("bd_accountview"));
            for(DynamicObject parentDyo:parentDyos){
                if(useOrgID == parentDyo.getLong("createorg_id")){
                    parentDyo.set("enddate", AccountVersionUtil.getEndDate());
                }
            }
            SaveServiceHelper.update(parentDyos);
        }
    }

    /**
     * Joins ids with commas and adds the closing parenthesis, e.g. {5, 7} gives "5,7)"; an empty
     * set gives just ")".
     */
    private String getSufFixSql(Set<Long> ids) {
        StringBuilder sb = new StringBuilder();

        for (Long id : ids) {
            if (sb.length() != 0) {
                sb.append(',');
            }

            sb.append(id);
        }

        sb.append(')');

        return sb.toString();
    }

    private String getSql(String prefixSql, String suffixSql) {
        return prefixSql + suffixSql;
    }

    /**
     * Runs the reference replacement once on a thread pool with the request and operation context;
     * an empty or null map is only logged.
     */
    private void excuteNonTxService(Map<String, AccountTableRefServiceParam> refServiceParamMap)  {
        if (CollectionUtils.isEmpty(refServiceParamMap)){
            log.info("excuteNonTxService_refServiceParamMap:"+refServiceParamMap);
            return;
        }
        log.info("excuteNonTxService_refServiceParamMap:"+refServiceParamMap.toString());

        // Captures the trace id on the calling thread and sets it inside the task so its log lines
        // share the request's trace.
        String traceId = RequestContext.getOrCreate().getTraceId();
        ThreadPools.executeOnceIncludeRequestContext(this.getClass().getName(), () -> {
            TraceIdUtil.setCurrentTraceId(traceId);
            long tick = System.currentTimeMillis();
            try {
                for (Map.Entry<String, AccountTableRefServiceParam> entry : refServiceParamMap.entrySet()) {
                    AccountTableRefServiceParam param = entry.getValue();
                    // Skips parameters with no old-and-new mappings and calls the executor with
                    // the "disable" mode for the rest.
                    if (!param.getAccountTableRef().getAccountRef().getOldAndNewAccountRef().isEmpty()) {
                        AccountTableRefServiceExcutor.ServiceExcuteResult result =
                                AccountTableRefServiceExcutor.getInstance().excuteNonTxService(param.getOrgId(), param.getDate(),
                                    param.getAccountTableRef(), "disable");

                        ExcuteCommonResult commonResult = result.getCommonResult();
                        // 记录异常信息
                        if (commonResult != null && !commonResult.isSuccess()) {
                            for (String msg : commonResult.getMsgs()) {
                                log.error(msg);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in the task is logged and swallowed, so it never reaches the
                // operation.
                log.error("AccVersionDelete_replace failed on:" + e.getMessage(), e);
            }
            log.info(this.getClass().getName() + ", size=" + refServiceParamMap.size() +
                    " async_replace_account cost " + (System.currentTimeMillis() - tick));
        }, OperationContext.get());
    }

    /**
     * Formats messages as "account_version_del <msg> on <id> [<number>]" for the validator's
     * tracing.
     */
    private static void log(String opMsg, long accId, String accNumber) {
        log.info(String.format("account_version_del %s on %s [%s]", opMsg, accId, accNumber));
    }

    /**
     * Returns true for an empty list; otherwise all pairwise, start-point, end-point and adjacency
     * checks must pass.
     */
    private boolean checkVersionDates(final List<Tuple<Date, Date>> versionDates){
        if(CollectionUtils.isEmpty(versionDates)) {
            return true;
        }
        for(int i=0;i<versionDates.size();i++){
            Tuple<Date, Date> curVersionDates = versionDates.get(i);
            // The j != i test ends the inner loop at i, so each entry is compared only with the
            // entries before it; it fails if it starts before an earlier one ends or ends before
            // an earlier one starts.
            for(int j=0;j<versionDates.size() && j != i;j++){
                Tuple<Date, Date> oneDates = versionDates.get(j);
                if(curVersionDates.item1.compareTo(oneDates.item2) < 0)
                    return false;
                if(curVersionDates.item2.compareTo(oneDates.item1) < 0)
                    return false;
            }
        }
        // 按开始日期排序
        Collections.sort(versionDates, new Comparator<Tuple<Date, Date>>() {
            @Override
            public int compare(Tuple<Date, Date> o1, Tuple<Date, Date> o2) {
                return o1.item1.compareTo(o2.item1);
            }
        });

        // 重新排列时序，判定整体是否连续
        // 验证起始日期
        if(Dates.notEquals(
                versionDates.get(0).item1,
                AccountVersionUtil.getInitBeginDate(), true)) {
            return false;
        }
        // 验证结束日期
        if(Dates.notEquals(
                versionDates.get(versionDates.size() - 1).item2,
                AccountVersionUtil.getEndDate(),true)) {
            return false;
        }
        // Each version must start exactly where the previous one ends; e.g. [B, d1] then [d1, E]
        // passes, while [B, d1] then [d2, E] with d1 different from d2 fails.
        for(int i = 1; i < versionDates.size(); i++) {
            Tuple<Date,Date> previsouDate = versionDates.get(i - 1);
            Tuple<Date,Date> curDate = versionDates.get(i);
            // 与前一个版本的时间不连续
            if(Dates.notEquals(previsouDate.item2, curDate.item1,true)) {
                return false;
            }
        }

        return true;
    }


}
