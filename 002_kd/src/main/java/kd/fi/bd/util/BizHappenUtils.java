/*
 * Decides whether a ledger account already has business data by running a fixed sequence of SQL
 * existence probes. The probes cover temporary voucher index, balance, reconciliation
 * initialisation, initial balance and uncalculated balance log, and the kind of the first probe
 * that finds a row is returned. Every public check reduces to checkBizType, which loads the
 * account row and memoizes the result in ThreadCache per thread, keyed by account, org set and
 * date. The private checkBizType walks BIZ_CHECKERS in order, and each checker builds a TOP 1
 * query that executeCheckSql runs on the "fi" route. Domain checks first expand a master id into
 * account versions with their orgs, then reuse the per-account check.
 */
package kd.fi.bd.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务发生判定
 * 
 * <p>
 * 流程：
 * 1、判定是否存在业务发生;
 * 2、返回业务发生的种类
 */
public class BizHappenUtils {



    /**
     * Only static members; the class is never instantiated.
     */
    private BizHappenUtils() {
    }

    /**
     * Also used by the default method of BizHappenChecker to log per-query cost.
     */
    private static final Log LOG = LogFactory.getLog(BizHappenUtils.class);

    /**
     * The loop in checkBizType stops at the first checker that finds data, so this order decides
     * which BizType is reported when several kinds of data exist: voucher, balance, reconciliation
     * init, initial balance, then balance log.
     */
    private static List<BizHappenChecker> BIZ_CHECKERS = new ArrayList<>(4);
    static {
        // 这里注意：顺序不能乱，否则逻辑有变
        BIZ_CHECKERS.add(new SaveVoucherChecker());
        BIZ_CHECKERS.add(new BalanceChecker());
        BIZ_CHECKERS.add(new InitAccCurrentChecker());
        BIZ_CHECKERS.add(new InitBalanceChecker());
        BIZ_CHECKERS.add(new BalanceLogChecker());
    }

    /**
     * 单个科目+组织,检查科目是否有业务发生，并且返回首个业务。
     * @param orgIds 科目适用的组织集合
     * @return {@link AccountBizCheckUtil.BizType}
     */
    public static AccountBizCheckUtil.BizType checkBizType(long accountId, Set<Long> orgIds, Date startDate) {
        // Loads the three fields the private checkBizType reads. This query runs on every call,
        // before the cache lookup, so a cached result still costs one account read.
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "masterid,startdate,accounttable_id", new QFilter("id", "=", BDUtil.transferStr2Long(accountId)).toArray());

        // An unknown id raises a localized business exception carrying the id instead of returning
        // NONE.
        if(null == account){
            throw new KDBizException(String.format(ResManager.loadKDString("指定科目(%s)不存在。", "BizHappenUtils_1", "fi-bd-formplugin"), accountId));
        }
        // The supplier runs only when no value is cached for this key in the current thread; the
        // cached object is cast back to BizType.
        return (AccountBizCheckUtil.BizType) ThreadCache.get(
                buildCacheKey(accountId, orgIds, startDate),
                () -> checkBizType(accountId, account, orgIds, startDate),
                true
        );
    }

    /**
     * The org set is reduced to the hashCode of its comma-joined text, e.g. {1,2} becomes the hash
     * of "1,2". A null set and an empty set both give an empty segment and share a key, which
     * matches the checkers treating both as "no org filter". A null date becomes the text "null".
     */
    private static String buildCacheKey(long accountId, Set<Long> orgIds, Date date) {
        String orgs = StringUtils.EMPTY;
        if (CollectionUtils.isNotEmpty(orgIds)) {
            orgs = String.valueOf(StringUtils.join(orgIds, ",").hashCode());
        }

        return String.format("fi.bd.BizHappenUtils_cache_%s_%s_%s", accountId, orgs, null == date ? "null" : date.toString());
    }

    /**
     * Separate key space from buildCacheKey so Boolean domain results and BizType results never
     * collide.
     */
    private static String buildDomainExistCacheKey(long masterId, long useOrgId, Date date) {
        return String.format("fi.bd.BizHappenUtils_domainexistcache_%s_%s_%s", masterId, useOrgId, null == date ? "null" : date.toString());
    }

    /**
     * Without a date, the per-checker period filter stays empty, except for the balance checker's
     * own start-date narrowing.
     */
    private static AccountBizCheckUtil.BizType checkBizType(long accountId, Set<Long> orgIds){
        return checkBizType(accountId, orgIds, null);
    }

    /**
     * 科目是否有业务发生。
     * 如果orgIds为null，则表示全部组织维度检查。
     * @param orgIds 科目适用的组织集合
     */
    public static boolean exist(long accountId, Set<Long> orgIds) {
        // A new Throwable is created only to capture the caller's stack, and only when debug
        // tracing is on.
        if(DebugTrace.enable()){
            String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
            LOG.info("BizHappenUtils.exist param - accountId: {}, orgIds: {}, callsource: {}",accountId, orgIds, callSource);
        }
        // True for any BizType other than NONE.
        return AccountBizCheckUtil.BizType.NONE != checkBizType(accountId, orgIds);
    }

    /**
     * 科目是否有业务发生：限定日期后的周期。
     * 如果orgIds为null，则表示全部组织维度检查。
     * @param accountId 科目
     * @param orgIds 科目适用组织集合
     * @param startDate 日期，满足该日期后的周期判定才有效。
     */
    public static boolean existOnLaterPeriods(long accountId, Set<Long> orgIds, Date startDate) {
        if(DebugTrace.enable()){
            String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
            LOG.info("BizHappenUtils.existOnLaterPeriods param - accountId: {}, orgIds: {}, startDate: {}, callsource: {}",accountId, orgIds, startDate, callSource);
        }
        // startDate is turned into period ids by BDUtil.getLaterCrossPeriods inside checkBizType,
        // so only data in those periods counts.
        return AccountBizCheckUtil.BizType.NONE != checkBizType(accountId, orgIds, startDate);
    }

    /**
     * 批量检查
     */
    public static boolean batchExist(Set<Long> accIds, Set<Long> orgIds) {
        if(DebugTrace.enable()){
            String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
            LOG.info("BizHappenUtils.batchExist param - accIds: {}, orgIds: {}, callsource: {}",accIds, orgIds, callSource);
        }
        // Stops at the first account with data, so the cost line is logged only when no account
        // has data; batchSize then equals the number of accounts checked.
        long tick = System.currentTimeMillis();
        int batchSize = 0;
        for (Long accId : accIds) {
            batchSize++;
            if(exist(accId, orgIds)){
                LOG.info("BizHappenUtils_checkBizType batchExist accId: {}, orgs:{}", accId, null == orgIds? "null" : orgIds);
                return true;
            }
        }
        LOG.info("BizHappenUtils_checkBizType batchExist cost: {} on batch size: {}",System.currentTimeMillis()-tick,batchSize);
        return  false;
    }

    /**
     * 完整全局的业务检查，包括缓存和未来周期的判定
     * @param specificOrg 待使用的特定组织
     * @return 核算体系下的组织，或者全局的任一组织，或者在全局业务发生
     */
    public static boolean existsOnOrgDomain(long masterId, long specificOrg, Date startDate){
        if(DebugTrace.enable()){
            String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
            LOG.info("BizHappenUtils.existsOnOrgDomain param - masterId: {}, specificOrg: {}, startDate: {}, callsource: {}",masterId, specificOrg, startDate, callSource);
        }
        // Caches a Boolean per master id, org and date, so repeated domain checks in one thread
        // reuse the first answer.
        boolean hasBiz = (Boolean) ThreadCache.get(buildDomainExistCacheKey(masterId,specificOrg,startDate), () -> {
            boolean _isExistBiz = false;
            // Looks up the row whose id equals masterId to read its control strategy.
            DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "ctrlstrategy", new QFilter("id","=",masterId).toArray());
            // Under a shared strategy every version of the master is checked with no org filter.
            // Otherwise each account version is checked only against the orgs mapped to it for the
            // domain of specificOrg.
            if(AccountVersionUtil.CTRL_SHARE_STRATEGY.contains(account.getString("ctrlstrategy"))){
                Set<Long> accIdSet = QueryServiceHelper.query("bd_accountview","id",new QFilter("masterid","=",masterId).toArray())
                        .stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
                for (long _accId : accIdSet){
                    // The empty set disables the org condition in every checker.
                    if(existOnLaterPeriods(_accId, Collections.emptySet(), startDate)){
                        _isExistBiz = true;
                        break;
                    }
                }
            }else {
                Map<Long, Set<Long>> domainAccRelations = AccountVersionUtil.listAccOrgDomainAccRelation(masterId, specificOrg);
                long checkTick = System.currentTimeMillis();
                // Each entry pairs an account version id with the org ids it is checked against;
                // the first hit ends the scan.
                for (Map.Entry<Long, Set<Long>> accIdUseOrgsEntry : domainAccRelations.entrySet()) {
                    long _accId = accIdUseOrgsEntry.getKey();
                    if(existOnLaterPeriods(_accId, accIdUseOrgsEntry.getValue(), startDate)){
                        _isExistBiz = true;
                        break;
                    }
                }
                if(DebugTrace.enable()){
                    LOG.info("BizHappenUtils.existsOnOrgDomain cost: {}, result: {}", System.currentTimeMillis() - checkTick, _isExistBiz);
                }
            }
            return _isExistBiz;
        }, true);

        // Logged on every call, whether the value was just computed or came from the cache.
        LOG.info("BizHappenUtils.existsOnOrgDomain： {}， maybe from cache.", hasBiz);
        return  hasBiz;
    }

    /**
     * 批量检查是否已有业务数据
     */
    public static boolean batchExistsOnOrgDomain(Collection<Long> accIds, long specificOrg){
        if(DebugTrace.enable()){
            String callSource = PerformanceMonitor.parseFullCallSource(new Throwable());
            LOG.info("BizHappenUtils.batchExistsOnOrgDomain param - masterIds: {}, specificOrg: {} callsource: {}",accIds, specificOrg, callSource);
        }
        // Returns before building the IN clause, so an empty input issues no query.
        if (CollectionUtils.isEmpty(accIds)) {
            return false;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Translates account ids into master ids, because existsOnOrgDomain works at master level;
        // duplicate master ids are absorbed by its cache.
        sqlBuilder.append("select fmasterid from t_bd_account where ",new Object[0]);
        sqlBuilder.appendIn(" fid ",new ArrayList<>(accIds));
        DataSet masterIdDs = DB.queryDataSet(BizHappenUtils.class.getName() + "/batchExistsOnOrgDomain", ROUNTE_FI, sqlBuilder);
        try {
            while (masterIdDs.hasNext()){
                long masterId = masterIdDs.next().getLong("fmasterid");
                // A null date means no period restriction for the domain check.
                if(BizHappenUtils.existsOnOrgDomain(masterId,specificOrg, null)){
                    LOG.info("BizHappenUtils.batchExistsOnOrgDomain has biz on masterid: {}.", masterId);
                    return true;
                }
            }
        } finally {
            // The finally block closes the DataSet on the early return path as well.
            masterIdDs.close();
        }
        return false;
    }




    /**
     * Returns NONE without querying when accountId or accTableId is not positive; otherwise
     * returns the type of the first checker that reports data.
     */
    private static AccountBizCheckUtil.BizType checkBizType(long accountId, DynamicObject accountDy, Set<Long> orgIds, Date startDate) {

        AccountBizCheckUtil.BizType result = AccountBizCheckUtil.BizType.NONE;
        long accTableId = accountDy.getLong("accounttable_id");
        Date accStartDate =  accountDy.getDate("startdate");

        if(accountId > 0 && accTableId > 0){
            Long masterId = accountDy.getLong("masterid");
            // An empty set means "no period filter" in every checker, since each applies its
            // period condition only when the set is non-empty.
            Set<Long> laterPeriods = Collections.emptySet();
            if(null != startDate){
                laterPeriods = BDUtil.getLaterCrossPeriods(startDate);
            }
            for(BizHappenChecker checker : BIZ_CHECKERS){
                boolean isHappen;
                //约束二：余额表判定生效周期为本科目启用或循环到的启用跨年期间
                if (checker instanceof BalanceChecker && !"1900-01-01".equals(DateUtils.formatString(accStartDate, "yyyy-MM-dd"))) {
                    Set<Long> effectivePeriods;
                    if(laterPeriods.isEmpty()){
                        effectivePeriods = BDUtil.getLaterCrossPeriods(accStartDate);
                    }else {
                        long minPeriodId = Collections.min(BDUtil.getLaterCrossPeriods(accStartDate));
                        effectivePeriods = laterPeriods.stream().filter(x -> x >= minPeriodId).collect(Collectors.toSet());
                    }
                    isHappen = checker.isExistWrap(accountId,masterId, accTableId, orgIds, effectivePeriods);
                    if(isHappen){
                        LOG.info("BizHappenUtils_checkBizType balance check effective periods as:"+ StringUtils.join(effectivePeriods));
                    }
                } else {
                    // Other checkers, and the balance checker for 1900-01-01 accounts, use the
                    // caller-derived periods unchanged.
                    isHappen = checker.isExistWrap(accountId,masterId, accTableId, orgIds,laterPeriods);
                }
                // First hit wins; later checkers are not queried.
                if(isHappen){
                    result = checker.getCheckType();
                    break;
                }
            }
        }

        LOG.info("BizHappenUtils_checkBizType: account:{}, accStartDate: {}, orgIds:{}, startDate: {}, result: {}",  accountId,  accStartDate, StringUtils.join(orgIds), startDate, result);
        return result;
    }



    /**
     * isExistWrap times isExist and logs the cost in finally, so the cost is logged even when the
     * query throws. getCheckType names the BizType reported on a hit.
     */
    interface BizHappenChecker{
        default boolean isExistWrap(long accountId, long masterId, long accTableId, Set<Long> orgIds, Set<Long> periods){
            long tick = System.currentTimeMillis();
            try{
                return isExist(accountId, masterId, accTableId, orgIds, periods);
            }finally {
                LOG.info("BizHappenUtils_cost: {}, accountId: {}, accTableId: {}, orgIds: {}, periods: {}", System.currentTimeMillis()- tick, accountId, accTableId, orgIds, periods);
            }
        };
        AccountBizCheckUtil.BizType getCheckType();
        boolean isExist(long accountId, long masterId, long accTableId, Set<Long> orgIds, Set<Long> period);
    }

    /**
     * Three query shapes are used. With no orgs and some periods, initial balances are joined to
     * account books on org and book type and kept when the book starts in one of the periods. With
     * neither orgs nor periods, only the account is matched. With orgs, periods are ignored and
     * rows are limited to the effective book types of the account table.
     */
    public static class InitBalanceChecker implements BizHappenChecker{

        @Override
        public AccountBizCheckUtil.BizType getCheckType() {
            return AccountBizCheckUtil.BizType.BALANCE_INIT;
        }

        @Override
        public boolean isExist(long accountId, long masterId, long accTableId, Set<Long> orgIds, Set<Long> period) {
            if (accountId == 0) {
                return false;
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select TOP 1 fid from t_gl_initbalance where ", new Object[0]);
            if(CollectionUtils.isEmpty(orgIds)){
                if(CollectionUtils.isNotEmpty(period)) {
                    // Replaces the builder so the joined query, with alias b, replaces the plain
                    // select started above.
                    sqlBuilder = new SqlBuilder();
                    sqlBuilder.append(" select TOP 1 b.fid from t_gl_initbalance as  b ", new Object[0]);
                    sqlBuilder.append(" inner join t_bd_accountbooks as a on b.forgid=a.forgid ", new Object[0]);
                    sqlBuilder.append(" and b.fbooktypeid = a.fbookstypeid where ", new Object[0]);
                    sqlBuilder.append(" faccountid = ? ",new Object[]{accountId});
                    sqlBuilder.appendIn(" and a.fstartperiodid ",new ArrayList<>(period));

                }else{
                    sqlBuilder.append("faccountid = ? ",new Object[]{accountId});
                }

            } else {

                Set<Long> effectiveBookTypeIds = AccountingSysUtil.getEffectiveBookTypeIds(accTableId);
                // If the account table has no effective book types, no row could match, so the
                // query is skipped.
                if (effectiveBookTypeIds.isEmpty()) {
                    return false;
                }
                sqlBuilder.appendIn("forgid", new ArrayList<>(orgIds));
                sqlBuilder.appendIn(" and fbooktypeid", new ArrayList<>(effectiveBookTypeIds));
                sqlBuilder.append(" and faccounttableid = ?",new Object[]{accTableId});
                sqlBuilder.append(" and faccountid = ?", new Object[]{accountId});
            }

            return executeCheckSql(sqlBuilder);
        }
    }

    /**
     * Matches reconciliation initialisation rows by account version id. With periods, it joins the
     * init state table on org, book type and account, and keeps rows whose end init period is
     * among them.
     */
    private static class InitAccCurrentChecker implements BizHappenChecker {

        @Override
        public AccountBizCheckUtil.BizType getCheckType() {
            return AccountBizCheckUtil.BizType.RECIINIT;
        }

        @Override
        public boolean isExist(long accountId, long masterId, long accTableId, Set<Long> orgIds, Set<Long> periods) {
            if (accountId == 0) {
                return false;
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select TOP 1 a.fid from t_gl_initacccurrent a ", new Object[0]);
            if(CollectionUtils.isNotEmpty(periods)) {
                // 对账初始化需要考虑初始年度，联查状态表
                sqlBuilder.append(" inner join t_gl_reci_init_state b on a.forgid = b.forgid ", new Object[0]);
                sqlBuilder.append(" and a.fbooktypeid = b.fbooktypeid and a.faccountid= b.faccountid ", new Object[0]);
            }
            sqlBuilder.append(" where a.faccountid = ? ", new Object[]{accountId});
            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and a.forgid", new ArrayList<>(orgIds));
            }

            if(CollectionUtils.isNotEmpty(periods)) {
                sqlBuilder.appendIn("AND b.fendinitperiod", new ArrayList<>(periods));
            }
            return executeCheckSql(sqlBuilder);
        }
    }


    /**
     * Balance rows are matched on the master id, passed as faccountid, not on the account version
     * id.
     */
    private static class BalanceChecker implements BizHappenChecker{

        @Override
        public AccountBizCheckUtil.BizType getCheckType() {
            return AccountBizCheckUtil.BizType.BALANCE;
        }

        @Override
        public boolean isExist(long accountId, long masterId, long accTableId, Set<Long> orgIds, Set<Long> period) {
            if (accountId == 0) {
                return false;
            }
            SqlBuilder balSql = new SqlBuilder();
            balSql.append("select TOP 1 fid from t_gl_balance where ", new Object[0]);
            balSql.append(" faccountid = ? ",new Object[]{masterId});

            if (CollectionUtils.isNotEmpty(orgIds)) {
                balSql.appendIn(" and forgid",new ArrayList<>(orgIds));
            }

            if (CollectionUtils.isNotEmpty(period)) {
                balSql.appendIn(" and fperiodid ",new ArrayList<>(period));
            }

            return executeCheckSql(balSql);
        }
    }

    /**
     * Looks for temporary voucher index rows of this account version, optionally narrowed by org
     * and period.
     */
    private static class SaveVoucherChecker implements BizHappenChecker{

        @Override
        public AccountBizCheckUtil.BizType getCheckType() {
            return AccountBizCheckUtil.BizType.VOUCHER;
        }

        @Override
        public boolean isExist(long accountId, long masterId, long accTableId, Set<Long> orgIds, Set<Long> period) {
            if(accountId == 0){
                return false;
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select TOP 1 fid from t_gl_tempvoucher_index where ", new Object[0]);
            sqlBuilder.append("faccountid = ? ", new Object[]{accountId});

            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and forgid ",new ArrayList<>(orgIds));
            }

            if(CollectionUtils.isNotEmpty(period)) {
                sqlBuilder.appendIn(" and fperiodid ",new ArrayList<>(period));
            }
            return executeCheckSql(sqlBuilder);
        }
    }

    /**
     * Only balance log rows with fcalculated = '0' count as business data.
     */
    private static class BalanceLogChecker implements BizHappenChecker{

        @Override
        public AccountBizCheckUtil.BizType getCheckType() {
            return AccountBizCheckUtil.BizType.BALANCE_LOG;
        }

        @Override
        public boolean isExist(long accountId, long masterId, long accTableId, Set<Long> orgIds, Set<Long> period) {
            if (accountId == 0) {
                return false;
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select TOP 1 fid from t_gl_balance_log where ", new Object[0]);
            sqlBuilder.append("fcalculated = '0' ", new Object[0]);
            sqlBuilder.append(" and faccountid = ?", new Object[]{accountId});
            if (CollectionUtils.isNotEmpty(orgIds)) {
                sqlBuilder.appendIn(" and forgid ",new ArrayList<>(orgIds));
            }

            if(CollectionUtils.isNotEmpty(period)) {
                sqlBuilder.appendIn(" and fperiodid ",new ArrayList<>(period));
            }
            return executeCheckSql(sqlBuilder);
        }
    }

    /**
     * Returns true when the query yields at least one row; the query runs inside
     * PerformanceMonitor.watch together with the builder.
     */
    private static boolean executeCheckSql(SqlBuilder sqlBuilder){
        return PerformanceMonitor.watch(()->
                DB.query(ROUNTE_FI, sqlBuilder, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                return rs.next();
            }
		}) , 10, sqlBuilder);
    }
    /**
     * Declared after the static block, but read only when a query runs, after class initialisation
     * has finished.
     */
    private static DBRoute ROUNTE_FI = DBRoute.of("fi");

}
