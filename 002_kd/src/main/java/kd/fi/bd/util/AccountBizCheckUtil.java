/*
 * Works out, for each organization and account pair, which kinds of ledger business already exist
 * from a given date onward, and encodes the answer as a bit mask. batchCheckAfterSpecificDate
 * resolves the periods at or after the date. It runs four independent lookups (balance
 * initialization, balances, reconciliation initialization and vouchers), each returning
 * org-to-account multimaps. It then ORs the matching BizType bits per pair into a table. The
 * lookups share no state and can run in any order.
 */
package kd.fi.bd.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.time.DateFormatUtils;

public class AccountBizCheckUtil {

    private static final Log LOG = LogFactory.getLog(AccountBizCheckUtil.class);

    /**
     * Flags are distinct powers of two, so a single int can hold any combination of them and be
     * tested bit by bit.
     */
    public enum BizType {
        NONE(0), BALANCE_INIT(1), BALANCE(2), RECIINIT(4), VOUCHER(8), BALANCE_LOG(16);

        private int value;

        BizType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only NONE, BALANCE_INIT, BALANCE, RECIINIT and VOUCHER have localized texts; BALANCE_LOG
         * (16), combined masks such as 3, and any other value return an empty string.
         */
        public String getDesc() {
            switch (value) {
                case 0:
                    return ResManager.loadKDString("无业务发生", "BizType_0", "fi-bd-common", new Object[0]);
                case 1:
                    return ResManager.loadKDString("余额初始化", "BizType_1", "fi-bd-common", new Object[0]);
                case 2:
                    return ResManager.loadKDString("余额", "BizType_2", "fi-bd-common", new Object[0]);
                case 4:
                    return ResManager.loadKDString("往来初始化", "BizType_4", "fi-bd-common", new Object[0]);
                case 8:
                    return ResManager.loadKDString("凭证", "BizType_8", "fi-bd-common", new Object[0]);
                default:
                    return "";
            }
        }

        /**
         * Exact match only: a combined mask such as 9 (BALANCE_INIT|VOUCHER) matches no constant
         * and throws IllegalStateException.
         */
        public static BizType getBizType(int value) {
            BizType[] values = BizType.values();
            for (BizType bizType : values) {
                if (bizType.value == value) {
                    return bizType;
                }
            }
            throw new IllegalStateException("invalid BizType value:" + value);
        }

        /**
         * Bit test: for value 5, BALANCE_INIT (1) and RECIINIT (4) are contained, but BALANCE (2)
         * is not; NONE is contained in every value because x & 0 == 0.
         */
        public static boolean containType(int value, BizType type) {
            return (value & type.value) == type.value;
        }

        /**
         * Decomposes a mask into its flags, e.g. 9 gives {BALANCE_INIT, VOUCHER}; NONE is filtered
         * out because isIn would report it for every value.
         */
        public static Set<BizType> withTypes(int value) {
            return Arrays.stream(BizType.values())
                .filter(x -> NONE != x)
                .filter(x -> x.isIn(value)).collect(Collectors.toSet());
        }

        public boolean isIn(int value) {
            return (value & this.value) == this.value;
        }
    }

    /**
     * Returns a table of org id, account id and bit mask, with one cell per requested pair,
     * including pairs with no business, which get 0. A null date falls back to
     * AccountVersionUtil.getStartDate(); orgAccMap itself must not be null.
     */
    public static Table<Long, Long, Integer> batchCheckAfterSpecificDate(Map<Long, Set<Long>> orgAccMap, Date specificDate) {
        Preconditions.checkArgument(Objects.nonNull(orgAccMap));
        if (Objects.isNull(specificDate)) {
            specificDate = AccountVersionUtil.getStartDate();
        }
        long tick = System.currentTimeMillis();
        // Periods at or after the date; checkVoucherHappen rejects an empty set with
        // IllegalArgumentException, so the date must map to at least one period.
        Set<Long> periodIds = BDUtil.getLaterCrossPeriods(specificDate);
        // Null account sets are skipped here and in the loop below, so such orgs get no cells.
        Set<Long> accIds = orgAccMap.values().stream().filter(x -> Objects.nonNull(x)).flatMap(x -> x.stream()).collect(Collectors.toSet());
        // Returning early keeps the lookups, especially checkVoucherHappen, which requires
        // non-empty ids, from being called with no accounts.
        if (accIds.isEmpty()) {
            return HashBasedTable.create();
        }
        Set<Long> orgs = orgAccMap.keySet();
        long balanceInitTick = System.currentTimeMillis();
        Multimap<Long, Long> balanceInitData = checkBalanceInitHappen(accIds, orgs, periodIds);
        LOG.info("query_biz_happen on balance init cost: " + (System.currentTimeMillis() - balanceInitTick));
        long balanceTick = System.currentTimeMillis();
        Multimap<Long, Long> balanceData = checkBalanceHappen(orgAccMap, periodIds);
        LOG.info("query_biz_happen on balance cost: " + (System.currentTimeMillis() - balanceTick));
        long reciInitTick = System.currentTimeMillis();
        Multimap<Long, Long> reciInitData = checkReciInitHappen(accIds, orgs, periodIds);
        LOG.info("query_biz_happen on reciInit cost: " + (System.currentTimeMillis() - reciInitTick));
        long voucherTick = System.currentTimeMillis();
        Multimap<Long, Long> voucherData = checkVoucherHappen(accIds, orgs, periodIds);
        LOG.info("query_biz_happen on voucher cost: " + (System.currentTimeMillis() - voucherTick));
        Table<Long, Long, Integer> result = HashBasedTable.create();
        for (Map.Entry<Long, Set<Long>> orgEntry : orgAccMap.entrySet()) {
            Long orgId = orgEntry.getKey();
            if (orgEntry.getValue() == null) {
                continue;
            }
            for (Long accountId : orgEntry.getValue()) {
                // Example: a pair found by the balance-init and voucher lookups ends as 1 | 8 = 9;
                // found by none, it stays 0.
                Integer bizType = BizType.NONE.value;
                if (balanceInitData.containsEntry(orgId, accountId)) {
                    bizType |= BizType.BALANCE_INIT.value;
                }
                if (balanceData.containsEntry(orgId, accountId)) {
                    bizType |= BizType.BALANCE.value;
                }
                if (reciInitData.containsEntry(orgId, accountId)) {
                    bizType |= BizType.RECIINIT.value;
                }
                if (voucherData.containsEntry(orgId, accountId)) {
                    bizType |= BizType.VOUCHER.value;
                }
                result.put(orgId, accountId, bizType);
            }
        }
        // Logs the whole input map as JSON together with the total elapsed time.
        LOG.info(String.format("query_biz_happen on %s on date: %s cost: %s",
            SerializationUtils.toJsonString(orgAccMap),
            DateFormatUtils.format(specificDate, "yyyy-MM-dd"),
            System.currentTimeMillis() - tick));
        return result;
    }

    /**
     * Two steps. First, collect the book types of account books whose org is in orgIds and whose
     * start period is in periodIds. Then read undeleted initial-balance rows for those accounts,
     * orgs and book types. An empty orgIds or periodIds drops that condition rather than matching
     * nothing.
     */
    public static Multimap<Long, Long> checkBalanceInitHappen(Set<Long> acctIds, Set<Long> orgIds,
                                                              Set<Long> periodIds) {
        if (CollectionUtils.isEmpty(acctIds)) {
            return LinkedListMultimap.create();
        }
        List<QFilter> qfs = new ArrayList<>(8);
        if (!CollectionUtils.isEmpty(orgIds)) {
            QFilter qf = new QFilter("org", "in", orgIds);
            qfs.add(qf);
        }
        if (!CollectionUtils.isEmpty(periodIds)) {
            QFilter qperiod = new QFilter("startperiod", "in", periodIds);
            qfs.add(qperiod);
        }
        // With no filters the query passes null and reads every account book.
        DynamicObjectCollection bookColl =
            QueryServiceHelper.query("gl_accountbook", "org,bookstype",
                qfs.isEmpty() ? null : qfs.toArray(new QFilter[0]));
        Map<Long, Set<Long>> orgBooktypes = new HashMap<>(bookColl.size());
        for (DynamicObject book : bookColl) {
            orgBooktypes.computeIfAbsent(book.getLong("org"), k -> new HashSet<>())
                .add(book.getLong("bookstype"));
        }
        // No qualifying book means no org to query, so the SQL is never built with an empty IN
        // list.
        if (orgBooktypes.isEmpty()) {
            return LinkedListMultimap.create();
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select distinct faccountid,forgid,fbooktypeid from t_gl_initbalance where fisdeleted = '0' and faccountid in (");
        // Parameters are appended in placeholder order (accounts, then orgs, then book types);
        // changing one list without the other misaligns the bindings.
        List<Long> params = new ArrayList<>(acctIds.size() + orgBooktypes.size());
        for (int i = 0; i < acctIds.size(); i++) {
            sql.append(i > 0 ? ",?" : "?");
        }
        params.addAll(acctIds);
        sql.append(") ");
        if (!orgBooktypes.isEmpty()) {
            sql.append(" AND forgid IN (");
            int i = 0;
            Set<Long> allbooktypes = new HashSet<>(orgBooktypes.size());
            for (Map.Entry<Long, Set<Long>> orgBooktypesEntry : orgBooktypes.entrySet()) {
                sql.append(i > 0 ? ",?" : "?");
                i++;
                params.add(orgBooktypesEntry.getKey());
                allbooktypes.addAll(orgBooktypesEntry.getValue());
            }
            sql.append(")");
            i = 0;
            // Book types of all orgs are merged into one IN list, so the SQL can return an org
            // paired with another org's book type; the check on each row below removes those.
            sql.append(" AND fbooktypeid IN (");
            for (Long booktype : allbooktypes) {
                sql.append(i > 0 ? ",?" : "?");
                i++;
                params.add(booktype);
            }
            sql.append(")");
        }

        Multimap<Long, Long> result = LinkedListMultimap.create();
        try (DataSet dataSet = DB.queryDataSet(AccountBizCheckUtil.class.getName(), DBRoute.of("gl"), sql.toString(),
            params.toArray())) {
            for (Row row : dataSet) {
                long orgId = row.getLong("forgid");
                long accId = row.getLong("faccountid");
                // Example: org A has book type 1 and org B has type 2; a row (A, type 2) passes
                // the SQL but is dropped here because A's own set is {1}.
                if (orgBooktypes.getOrDefault(orgId, new HashSet<>()).contains(row.getLong("fbooktypeid"))) {
                    result.put(orgId, accId);
                }
            }
        }
        return result;
    }

    /**
     * Counts an account as reconciliation-initialized when an initial current-account row joins a
     * reconciliation init state on the same org, book type and account. When periodIds is
     * non-empty, the state's end-init period must also be in that set. The group by yields each
     * org/account pair once.
     */
    public static Multimap<Long, Long> checkReciInitHappen(Set<Long> acctIds, Set<Long> orgIds, Set<Long> periodIds) {
        if (CollectionUtils.isEmpty(acctIds)) {
            return LinkedListMultimap.create();
        }
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT b.faccountid, b.forgid FROM t_gl_initacccurrent b inner join t_gl_reci_init_state c on b.forgid=c.forgid ")
            .append(" and b.fbooktypeid=c.fbooktypeid and b.faccountid=c.faccountid WHERE ");
        List<Long> params = new ArrayList<>(8);
        sql.append(" b.faccountid in (");
        for (int i = 0; i < acctIds.size(); i++) {
            sql.append(i > 0 ? ",?" : "?");
        }
        sql.append(")");
        params.addAll(acctIds);
        // An empty orgIds or periodIds leaves that condition out, widening the search instead of
        // returning nothing.
        if (!CollectionUtils.isEmpty(orgIds)) {
            sql.append(" AND b.forgid IN (");
            for (int i = 0; i < orgIds.size(); i++) {
                sql.append(i > 0 ? ",?" : "?");
            }
            sql.append(")");
            params.addAll(orgIds);
        }
        if (!CollectionUtils.isEmpty(periodIds)) {
            sql.append(" AND c.fendinitperiod IN (");
            for (int i = 0; i < periodIds.size(); i++) {
                sql.append(i > 0 ? ",?" : "?");
            }
            sql.append(")");
            params.addAll(periodIds);
        }
        sql.append(" group by b.faccountid, b.forgid ");
        Multimap<Long, Long> result = LinkedListMultimap.create();
        try (DataSet dataSet = DB.queryDataSet(AccountBizCheckUtil.class.getName(), DBRoute.of("gl"), sql.toString(),
            params.toArray())) {
            for (Row row : dataSet) {
                long orgId = row.getLong("forgid");
                long accId = row.getLong("faccountid");
                result.put(orgId, accId);
            }
        }
        return result;
    }

    /**
     * Balance rows store the account's master id, not the account id. Requested ids are therefore
     * mapped to master ids through bd_accountview, balances are queried by master id, org and
     * period, and each hit is mapped back to the accounts the org itself asked for.
     */
    public static Multimap<Long, Long> checkBalanceHappen(Map<Long, Set<Long>> orgAccMap, Set<Long> periodIds) {
        // 查询科目信息
        Set<Long> allAccIds = orgAccMap.values().stream().filter(x -> Objects.nonNull(x)).flatMap(x -> x.stream()).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(allAccIds)) {
            return LinkedListMultimap.create();
        }
        Map<Long, Set<Long>> masterIdAccIdsMap = new HashMap<>(8);
        // Several account ids may share one master id, so each master keeps the set of requested
        // ids behind it.
        QueryServiceHelper.query("bd_accountview", "id,masterid", new QFilter("id", "in", allAccIds).toArray()).stream().forEach(x -> {
            long masterId = x.getLong("masterid");
            masterIdAccIdsMap.putIfAbsent(masterId, new HashSet<>(8));
            masterIdAccIdsMap.get(masterId).add(x.getLong("id"));
        });

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT b.faccountid masterid, b.forgid FROM t_gl_balance b WHERE ");
        sql.append(" b.faccountid in (");
        List<Long> params = new ArrayList<>(8);
        for (int i = 0; i < masterIdAccIdsMap.size(); i++) {
            sql.append(i > 0 ? ",?" : "?");
        }
        // Bind order is master ids, then org ids, then period ids, matching the placeholders
        // appended in that order.
        params.addAll(masterIdAccIdsMap.keySet());
        sql.append(") ");
        Set<Long> orgIds = orgAccMap.keySet();
        if (!CollectionUtils.isEmpty(orgIds)) {
            sql.append(" AND b.forgid IN (");
            for (int i = 0; i < orgIds.size(); i++) {
                sql.append(i > 0 ? ",?" : "?");
            }
            sql.append(")");
            params.addAll(orgIds);
        }
        if (!CollectionUtils.isEmpty(periodIds)) {
            sql.append(" AND b.fperiodid IN (");
            for (int i = 0; i < periodIds.size(); i++) {
                if (i > 0) {
                    sql.append(",");
                }
                sql.append("?");
            }
            sql.append(")");
            params.addAll(periodIds);
        }
        Multimap<Long, Long> result = LinkedListMultimap.create();
        try (DataSet dataSet = DB.queryDataSet(AccountBizCheckUtil.class.getName(), DBRoute.of("gl"), sql.toString(),
            params.toArray())) {
            // Example: master 100 covers accounts 11 and 12, and org A asked for {12}; a row (A,
            // 100) adds only (A, 12). Several rows for the same org and master add the same pair
            // again, which containsEntry ignores.
            for (Row row : dataSet) {
                long orgId = row.getLong("forgid");
                // Orgs absent from the request map, or mapped to null, get an empty set and so add
                // nothing.
                Set<Long> ownAccIds = orgAccMap.get(orgId) == null ? new HashSet<>(8) : orgAccMap.get(orgId);
                long masterId = row.getLong("masterid");
                // Copied before retainAll so the shared master-to-accounts sets stay intact for
                // later rows.
                Set<Long> accIds = new HashSet<>(masterIdAccIdsMap.getOrDefault(masterId, new HashSet<>(8)));
                accIds.retainAll(ownAccIds);
                if (!CollectionUtils.isEmpty(accIds)) {
                    accIds.stream().forEach(x -> result.put(orgId, x));
                }
            }
        }
        return result;
    }

    /**
     * All three id sets must be non-empty, otherwise Preconditions throws IllegalArgumentException
     * before any query.
     */
    public static Multimap<Long, Long> checkVoucherHappen(Set<Long> acctIds, Set<Long> orgIds, Set<Long> periodIds) {
        Preconditions.checkArgument(!CollectionUtils.isEmpty(acctIds));
        Preconditions.checkArgument(!CollectionUtils.isEmpty(orgIds));
        Preconditions.checkArgument(!CollectionUtils.isEmpty(periodIds));
        if (CollectionUtils.isEmpty(acctIds)) {
            return LinkedListMultimap.create();
        }
        Multimap<Long, Long> result = LinkedListMultimap.create();
        // Filtering on entries.account flattens each voucher into one row per entry; grouping by
        // org and account then leaves one row per distinct pair.
        try (DataSet ds = QueryServiceHelper
            .queryDataSet(AccountBizCheckUtil.class.getName(), "gl_voucher", "org,entries.account account",
                new QFilter[] {new QFilter("org.id", "in", orgIds), new QFilter("period.id", "in", periodIds),
                    new QFilter("entries.account.id", "in", acctIds)}, null)
            .groupBy(new String[] {"org", "account"}).finish()) {
            for (Row row : ds) {
                long orgId = row.getLong("org");
                long accId = row.getLong("account");
                result.put(orgId, accId);
            }
        }
        return result;
    }

}
