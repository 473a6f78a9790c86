/*
 * Deletes accounting accounts (bd_accountview) as a base-data delete operation, adds an
 * account-specific validator and reopens the previous version of each deleted later version.
 * onAddValidators merges a fixed list of entity ids, ids found in platform metadata by
 * getIgnoreref and ids from a system property. It stores the result on the operation option as
 * ignorerefentityids, then registers the inherited validators and AccountviewDeleteValidator. In
 * the transaction, beginOperationTransaction takes each deleted version that does not start on the
 * initial begin date. It finds the version of the same masterid and creating org that ended on
 * that start date, and resets its end date to AccountVersionUtil.getEndDate.
 */
package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.form.plugin.bdctrl.BaseDataDeletePlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.util.AccountVersionUtil;

/**
 * 会计科目删除插件
 *
 */
public class AccountViewDeletePlugin extends BaseDataDeletePlugin {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //检查是否开启跳过对相关资料的判断，
        String appendIds = AppHelper.getSystemProperty("fi.bd.account.delete.ignorerefentityids","gl_voucher");
        // getIgnoreref runs its metadata queries on every call unless the ignore-check property
        // turns them off. The comma-separated property values, which default to gl_voucher, are
        // then merged in, and the set drops duplicates such as gl_voucher, which appears in both.
        Set<String> ignorerefSet = getIgnoreref();
        Collections.addAll(ignorerefSet,appendIds.split(","));
        appendIds = String.join(",", ignorerefSet);
        // The variable is set before super.onAddValidators(e) is called, so it is already on the
        // option when the inherited validators are registered. The joined value comes from a
        // HashSet, so its order is unspecified.
        this.getOption().setVariableValue("ignorerefentityids",appendIds);
        super.onAddValidators(e);
        // AccountviewDeleteValidator is added after the inherited validators. It checks
        // sub-accounts in subordinate orgs, versioning, the latest end date and business
        // references.
        e.getValidators().add(new AccountviewDeleteValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the fields that later steps read: accounttable and startdate feed
        // beginOperationTransaction, and enddate is compared by the validator against the open end
        // date.
        e.getFieldKeys().add("accounttable");
        e.getFieldKeys().add("longnumber");
        e.getFieldKeys().add("level");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("ctrlstrategy");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //按组织、主版本号记录起始日，用于更新上一版本的结束日期
        Map<Long, Map<Long, Date>> orgMasteridMap = new HashMap<>();
        //按组织、表、masterId记录被删除科目的id
        Map<Long, Map<Long, Map<Long, Long>>> orgTableAcctMasterIdIdMap = new HashMap<>();
        for (DynamicObject account : e.getDataEntities()) {
            Date startDate = account.getDate("startdate");
            // Only deleted accounts whose start date differs from
            // AccountVersionUtil.getInitBeginDate are tracked. Accounts starting on that initial
            // date get no predecessor update.
            if (0 != AccountVersionUtil.compareDate(startDate, AccountVersionUtil.getInitBeginDate())) {
                DynamicObject createOrg = account.getDynamicObject("createorg");
                long createOrgId = createOrg.getLong("id");
                long masterId = account.getLong("masterid");
                // Keyed by creating org, then masterid. If the batch holds two deleted versions of
                // one masterid in one org, the later one in the loop overwrites the earlier start
                // date.
                Map<Long, Date> masterIdMap = orgMasteridMap.computeIfAbsent(createOrgId, k -> new HashMap<>());
                masterIdMap.put(masterId, startDate);

                Map<Long, Map<Long, Long>> tableAcctMap = orgTableAcctMasterIdIdMap.computeIfAbsent(createOrgId, k -> new HashMap<>());
                long tableId = account.getLong("accounttable_id");
                Map<Long, Long> acctIds = tableAcctMap.computeIfAbsent(tableId, k -> new HashMap<>());
                acctIds.put(masterId, account.getLong("id"));
            }
        }

        Map<String, AccountTableRefServiceParam> paramMap = new HashMap<>();
        //组织+masterid 过滤
        for (Map.Entry<Long, Map<Long, Date>> entry : orgMasteridMap.entrySet()) {
            long orgId = entry.getKey();
            QFilter qorg = new QFilter("createorg", "=", orgId);
            Map<Long, Date> masterIdMap = entry.getValue();
            if (masterIdMap.isEmpty()) {
                continue;
            }
            //根据org获取参数
            Map<Long, Map<Long, Long>> tableAcctMap = orgTableAcctMasterIdIdMap.get(orgId);
            //查询所有相关科目
            QFilter qmasterid = new QFilter("masterid", "in", masterIdMap.keySet());
            // One load per org fetches every version of the tracked masterids in that org,
            // including the deleted ones themselves.
            DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview",
                    "id,masterid,enddate,accounttable",
                    new QFilter[]{qorg, qmasterid});
            List<DynamicObject> needUpdateAccts = new ArrayList<>(accts.length);
            for (DynamicObject acct : accts) {
                Date endDate = acct.getDate("enddate");
                long masterId = acct.getLong("masterid");
                // A version is the predecessor when its end date equals the deleted version's
                // start date. For example, if the deleted version starts on day D, the version of
                // that masterid ending on D matches, while versions ending earlier are left alone.
                if (endDate.equals(masterIdMap.get(masterId))) {
                    // Reopens the predecessor with the same end-date value the validator treats as
                    // the latest version, so after the delete it becomes the current version
                    // again.
                    acct.set("enddate", AccountVersionUtil.getEndDate());
                    needUpdateAccts.add(acct);
                    //构建科目表引用参数
                    long tableId = acct.getLong("accounttable_id");
                    String key = AccountVersionUtil.getRefServiceKey(orgId, tableId, endDate);
                    AccountTableRefServiceParam param = paramMap.computeIfAbsent(key, k -> new AccountTableRefServiceParam(
                            orgId, tableId, endDate, new AccountTableRef(tableId, tableId, new AccountRef())));
                    Map<Long, Long> acctIds = tableAcctMap.get(tableId);
                    if (acctIds != null) {
                        param.getAccountTableRef().getAccountRef().addAccountRef(acct.getLong("id"),
                                acctIds.get(masterId), new HashMap<>());
                    }
                }
            }
            // Saves at most once per org, and only when a predecessor was found.
            if (!needUpdateAccts.isEmpty()) {
                SaveServiceHelper.save(needUpdateAccts.toArray(new DynamicObject[0]));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    /**
     * 获取资料无需判断标识字段的单据ID。
     */
    private Set<String> getIgnoreref() {
        // Starts from fixed entity ids of general-ledger and related apps (vouchers, balances,
        // initialisation data and a few others) that are always placed in the ignore list.
        Set<String> ignorerefSet = new HashSet<>(20);
        //凭证
        ignorerefSet.add("gl_voucher");
        //凭证引用
        ignorerefSet.add("gl_voucher_ajust");
        ignorerefSet.add("gl_voucher_cashflowedit");
        ignorerefSet.add("gl_voucher_ref");
        //账簿
        ignorerefSet.add("gl_balance");
        ignorerefSet.add("gl_balance_log");
        //初始化
        ignorerefSet.add("gl_initbalance");
        ignorerefSet.add("gl_initacccurrent");
        ignorerefSet.add("gl_acnotice");
        ignorerefSet.add("gl_acccurrent");
        ignorerefSet.add("gl_presetcashflowitem");
        ignorerefSet.add("ai_bizvoucher");
        ignorerefSet.add("pa_aiprofile");
        ignorerefSet.add("pa_aiprofilewt");

        //如果，环境变量设置了忽略引用判断，则不在查询扩展的忽略引用资料。
        String ignorerefentitycheck = AppHelper.getSystemProperty("fi.bd.account.delete.ignorerefentitycheck", "check");
        // Any property value other than check returns only the fixed list and skips all three
        // metadata queries below.
        if (!ignorerefentitycheck.equals("check")) {
            return ignorerefSet;
        }
        //查询财务云以外应用中引用科目的实体
        SqlBuilder allOutFiEntityIdSql = new SqlBuilder();
        // Lists entity types that reference bd_accountview, belong to a business app whose cloud
        // number is not FI, and have a non-blank table name.
        allOutFiEntityIdSql.append("select distinct re.fobjecttypeid");
        allOutFiEntityIdSql.append("from t_meta_objecttyperef as re");
        allOutFiEntityIdSql.append("inner join T_META_BIZUNITRELFORM as bf on bf.fformid =re.fentityid");
        allOutFiEntityIdSql.append("inner join t_meta_bizapp as bizapp on bizapp.fid=bf.fbizappid");
        allOutFiEntityIdSql.append("inner join t_meta_bizcloud as bizcloud on bizapp.fbizcloudid=bizcloud.fid");
        allOutFiEntityIdSql.append("WHERE re.frefobjecttypeid='bd_accountview'");
        allOutFiEntityIdSql.append("and bizcloud.fnumber != 'FI'");
        allOutFiEntityIdSql.append("and re.ftablename != ''");
        allOutFiEntityIdSql.append("and re.ftablename != ' '");
        // All three queries read the sys.meta route. Each DataSet is closed by try-with-resources
        // after its rows are copied into the set.
        try (DataSet dataSet = DB.queryDataSet("AccountViewDeletePlugin", DBRoute.of("sys.meta"), allOutFiEntityIdSql)) {
            for (Row row : dataSet) {
                ignorerefSet.add(row.getString("fobjecttypeid"));
            }
        }
        //查询出物理表的关联
        Set<String> ignorerefTablename = new HashSet<>(20);
        SqlBuilder findTableName = new SqlBuilder();
        // Looks up the physical table names of every entity collected so far. The set is never
        // empty here, because it always holds the fixed ids.
        findTableName.appendIn("select distinct ftablename from t_meta_entityinfo where fid", new ArrayList(ignorerefSet));
        try (DataSet dataSet = DB.queryDataSet("AccountViewDeletePlugin", DBRoute.of("sys.meta"), findTableName)) {
            for (Row row : dataSet) {
                ignorerefTablename.add(row.getString("ftablename"));
            }
        }
        // Adds any other entity type that references bd_accountview and stores its data in one of
        // those tables, so entities sharing storage with an ignored entity are ignored too. The
        // guard skips the query when no table names came back.
        if (ignorerefTablename.size() > 0) {
            SqlBuilder sb = new SqlBuilder();
            sb.append("select distinct fobjecttypeid");
            sb.append("from t_meta_objecttyperef");
            sb.append("WHERE frefobjecttypeid ='bd_accountview' ");
            sb.appendIn("and ftablename", new ArrayList(ignorerefTablename));
            try (DataSet dataSet = DB.queryDataSet("AccountViewDeletePlugin", DBRoute.of("sys.meta"), sb)) {
                for (Row row : dataSet) {
                    ignorerefSet.add(row.getString("fobjecttypeid"));
                }
            }
        }
        return ignorerefSet;
    }

}
