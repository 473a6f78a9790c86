package kd.fi.bd.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.accounttableref.AccountTableRefServiceParam;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;

/**
 * The context of one account save or version-delete operation, kept per thread from the validator
 * to the last hook of the operation. The validator starts it (init) and reads the stored accounts,
 * their parents, the org relations and the accounts of upper and lower orgs from it, loaded once
 * per operation. The plug-ins collect in it what the operation creates besides the saved accounts:
 * customized copies and new versions for an org, accounts to update, use-registration and
 * exclusion rows, the old-to-new account pairs the account references are switched by, and the
 * orgs whose caches are cleared afterwards.
 */
public class AccountOpContext {

    private static final ThreadLocal<AccountOpContext> CONTEXT = new ThreadLocal<>();

    private static final String ENTITY = "bd_accountview";

    /** stored versions of the accounts of the operation that come from the database, by pk */
    private final Map<Object, DynamicObject> dbDyos = new HashMap<>(16);

    /** parents of the accounts of the operation, by pk */
    private final Map<Object, DynamicObject> parentAccounts = new HashMap<>(16);

    /** table -> org -> numbers upper orgs assigned to the org -> orgs that exclude that account */
    private final Map<Long, Map<Long, Map<String, Set<Long>>>> atOrgAccounts = new HashMap<>(4);

    private final Map<Long, Set<Long>> tableIdTypeIds = new HashMap<>(4);

    private final Map<String, Set<String>> accountNumbers = new HashMap<>(4);

    private final Map<Long, Set<Long>> excAcctidOrgIds = new HashMap<>(16);

    private final Map<Long, Long> orgPorgs = new HashMap<>(8);

    /** orgs passed to initOrgRelated -> their subordinate orgs */
    private final Map<Long, Set<Long>> orgSubOrgs = new HashMap<>(8);

    private final Map<Long, DynamicObject> orgs = new HashMap<>(8);

    private final Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> tableOrgPAccts = new HashMap<>(4);

    private final Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> tableOrgSubAccts = new HashMap<>(4);

    /** parent id -> ids of its child accounts, for the parents of the records of the operation */
    private final Map<Long, Set<Long>> pidSubIds = new HashMap<>(8);

    private final Map<String, AccountTableRefServiceParam> refServiceParam = new HashMap<>(4);

    private final Collection<String> newLeafParentNum = new LinkedHashSet<>(4);

    private Set<Long> clearCacheOrgs = new HashSet<>(8);

    private final List<DynamicObject> custVersAccounts = new ArrayList<>(8);

    private final List<DynamicObject> updateAccounts = new ArrayList<>(8);

    private final List<DynamicObject> updFullNameAccounts = new ArrayList<>(8);

    private final Map<Long, Long> newAcctOldAcctId = new HashMap<>(8);

    private final List<Object[]> useRegParams = new ArrayList<>(8);

    private final List<Object[]> excParams = new ArrayList<>(8);

    /** replaced account id -> its customized copy for an org */
    private final Map<Long, DynamicObject> custAccountMap = new HashMap<>(8);

    /** replaced account id -> its create org */
    private final Map<Long, Long> accCreateOrgIds = new HashMap<>(8);

    private final Collection<Long> deletePids = new HashSet<>(4);

    /** {old account id, org id} pairs of versions deleted in an org that used another org's version before */
    private final List<Object[]> selfDomParams = new ArrayList<>(4);

    /**
     * Starts an empty context for the operation on this thread (version delete).
     */
    public static void init() {
        CONTEXT.set(new AccountOpContext());
    }

    /**
     * Starts the context of a save and loads what the validator and the plug-in read for the
     * accounts: their stored versions, their parents, the account types of their tables, the
     * numbers upper orgs assigned to their create orgs and, when versioning, the orgs that exclude
     * them.
     */
    public static void init(ExtendedDataEntity[] dataEntities, OperateOption option) {
        AccountOpContext ctx = new AccountOpContext();
        CONTEXT.set(ctx);
        Set<Object> storedIds = new HashSet<>(dataEntities.length);
        Set<Long> parentIds = new HashSet<>(dataEntities.length);
        Set<Long> tableIds = new HashSet<>(2);
        Map<Long, Set<Long>> tableNewAcctOrgs = new HashMap<>(2);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject account = entity.getDataEntity();
            long tableId = account.getLong("accounttable_id");
            tableIds.add(tableId);
            if (account.getDataEntityState().getFromDatabase()) {
                storedIds.add(account.getPkValue());
            } else {
                tableNewAcctOrgs.computeIfAbsent(tableId, k -> new HashSet<>(2)).add(account.getLong("createorg_id"));
            }
            if (account.getLong("parent_id") != 0L) {
                parentIds.add(account.getLong("parent_id"));
            }
        }
        ctx.dbDyos.putAll(loadAccounts(storedIds));
        ctx.parentAccounts.putAll(loadAccounts(parentIds));
        ctx.loadTableTypes(tableIds);
        ctx.loadAtOrgAccounts(tableNewAcctOrgs);
        if (option != null && option.containsVariable("isversion")) {
            Set<Long> ids = new HashSet<>(storedIds.size());
            storedIds.forEach(id -> ids.add((Long) id));
            for (Object[] row : queryOrgRows("t_bd_accountexc", null, ids)) {
                ctx.excAcctidOrgIds.computeIfAbsent((Long) row[0], k -> new HashSet<>(2)).add((Long) row[1]);
            }
        }
    }

    /**
     * The context of the operation running on this thread; an empty one when none was started.
     */
    public static AccountOpContext getContext() {
        AccountOpContext ctx = CONTEXT.get();
        if (ctx == null) {
            ctx = new AccountOpContext();
            CONTEXT.set(ctx);
        }
        return ctx;
    }

    /**
     * Makes the given context the one of this thread again, after a nested operation (for example
     * the automatic personalization on outer orgs) started its own.
     */
    public void setContext(AccountOpContext context) {
        CONTEXT.set(context);
    }

    /**
     * Records, for the parents of the records of the operation, the ids of their child accounts.
     */
    public static void initPidSubIds(AccountOpContext ctx, ExtendedDataEntity[] dataEntities) {
        Set<Long> pids = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            long pid = entity.getDataEntity().getLong("parent_id");
            if (pid != 0L) {
                pids.add(pid);
            }
        }
        if (pids.isEmpty()) {
            return;
        }
        for (DynamicObject sub : QueryServiceHelper.query(ENTITY, "id,parent",
                new QFilter[] {new QFilter("parent", "in", pids)})) {
            ctx.pidSubIds.computeIfAbsent(sub.getLong("parent"), k -> new HashSet<>(4)).add(sub.getLong("id"));
        }
    }

    /**
     * Loads the parent org of the org (org structure view 10), its subordinate orgs and the org
     * records the messages name.
     */
    public static void initOrgRelated(AccountOpContext ctx, long orgId) {
        if (ctx.orgSubOrgs.containsKey(orgId)) {
            return;
        }
        DynamicObject structure = QueryServiceHelper.queryOne("bos_org_structure", "org,parent",
                new QFilter[] {new QFilter("view", "=", 10), new QFilter("org", "=", orgId)});
        if (structure != null && structure.getLong("parent") != 0L) {
            ctx.orgPorgs.put(orgId, structure.getLong("parent"));
        }
        Set<Long> subOrgIds = new HashSet<>(BDUtil.getAllChildrenOrgIds(orgId, false));
        subOrgIds.remove(orgId);
        ctx.orgSubOrgs.put(orgId, subOrgIds);
    }

    /**
     * Loads, for an account number of the table, the latest accounts the parent org uses (none when
     * there is no parent org) and, for every org passed to initOrgRelated, the latest accounts its
     * subordinate orgs created. Afterwards both maps hold a set, maybe empty, under these keys.
     */
    public static void initTableOrgPaccts(AccountOpContext ctx, long tableId, Long porgId, String number) {
        Map<String, Set<DynamicObject>> porgAccts = ctx.tableOrgPAccts.computeIfAbsent(tableId, k -> new HashMap<>(4))
                .computeIfAbsent(porgId, k -> new HashMap<>(8));
        if (!porgAccts.containsKey(number)) {
            Set<DynamicObject> paccts = new LinkedHashSet<>(2);
            if (porgId != null) {
                paccts.addAll(loadLatestAccounts(tableId, number,
                        BaseDataServiceHelper.getBaseDataFilter(ENTITY, porgId)));
            }
            porgAccts.put(number, paccts);
        }
        for (Map.Entry<Long, Set<Long>> orgSubOrgsEntry : ctx.orgSubOrgs.entrySet()) {
            Map<String, Set<DynamicObject>> subAccts = ctx.tableOrgSubAccts
                    .computeIfAbsent(tableId, k -> new HashMap<>(4))
                    .computeIfAbsent(orgSubOrgsEntry.getKey(), k -> new HashMap<>(8));
            if (!subAccts.containsKey(number)) {
                Set<DynamicObject> accts = new LinkedHashSet<>(4);
                if (!orgSubOrgsEntry.getValue().isEmpty()) {
                    accts.addAll(loadLatestAccounts(tableId, number,
                            new QFilter("createorg", "in", orgSubOrgsEntry.getValue())));
                }
                subAccts.put(number, accts);
            }
        }
    }

    /**
     * Numbers of the accounts of the table the org may use (its own and those assigned to it).
     */
    public Set<String> getAccountNumbers(long tableId, long orgId) {
        return accountNumbers.computeIfAbsent(tableId + "_" + orgId, k -> {
            Set<String> numbers = new HashSet<>(64);
            for (DynamicObject acct : QueryServiceHelper.query(ENTITY, "number",
                    new QFilter[] {BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId),
                        new QFilter("accounttable", "=", tableId)})) {
                numbers.add(acct.getString("number"));
            }
            return numbers;
        });
    }

    /**
     * The copy of the account that the org uses from now on. In the account's own create org it is
     * the account itself, saved as an update. For another org it is a new account of that org with
     * the same master, which the org uses in place of the account. The copy covers the stored
     * version's dates (dbObj) when given; with business and a date, it ends on that date, so a new
     * version can start there.
     */
    public DynamicObject getCustAccount(DynamicObject account, long orgId, Date startDate, boolean existBiz,
            DynamicObject dbObj) {
        DynamicObject custAccount;
        if (account.getLong("createorg_id") == orgId) {
            custAccount = account;
            updateAccounts.add(custAccount);
        } else {
            custAccount = copyToOrg(account, orgId);
            custVersAccounts.add(custAccount);
            long oldId = account.getLong("id");
            custAccountMap.put(oldId, custAccount);
            accCreateOrgIds.put(oldId, account.getLong("createorg_id"));
            newAcctOldAcctId.put(custAccount.getLong("id"), oldId);
        }
        if (dbObj != null) {
            custAccount.set("startdate", dbObj.get("startdate"));
            custAccount.set("enddate", dbObj.get("enddate"));
        }
        if (existBiz && startDate != null) {
            custAccount.set("enddate", startDate);
        }
        return custAccount;
    }

    /**
     * A new version of the account for the org, from the date on, replacing the account oldId.
     */
    public DynamicObject getVersAccount(DynamicObject account, long orgId, Date startDate, long oldId) {
        DynamicObject versAccount = copyToOrg(account, orgId);
        versAccount.set("startdate", startDate);
        versAccount.set("enddate", AccountVersionUtil.getEndDate());
        custVersAccounts.add(versAccount);
        newAcctOldAcctId.put(versAccount.getLong("id"), oldId);
        return versAccount;
    }

    /**
     * A leaf parent gets its first child account in the org. When the parent has business, its
     * current version ends on the child's start date and a non-leaf version of it starts there;
     * otherwise the parent itself (in its create org) or the org's copy of it becomes a non-leaf
     * account. The child is hung under the result.
     */
    public void custVersAccount(DynamicObject parent, long orgId, DynamicObject account, Date startDate,
            boolean isVersionAddLeaf) {
        if (parent == null) {
            return;
        }
        DynamicObject newParent;
        if (isVersionAddLeaf) {
            getCustAccount(parent, orgId, startDate, true, null);
            newParent = getVersAccount(parent, orgId, startDate, parent.getLong("id"));
        } else {
            newParent = getCustAccount(parent, orgId, null, false, null);
        }
        newParent.set("isleaf", Boolean.FALSE);
        account.set("parent", newParent);
    }

    /**
     * Records that the account references of the org are switched from oldId to newId from the
     * date on; one parameter per org, table and date.
     */
    public void prepareServiceParam(long orgId, long tableId, Date date, long newId, long oldId) {
        AccountTableRefServiceParam param = refServiceParam.computeIfAbsent(
                AccountVersionUtil.getRefServiceKey(orgId, tableId, date),
                k -> new AccountTableRefServiceParam(orgId, tableId, date,
                        new AccountTableRef(tableId, tableId, new AccountRef())));
        param.getAccountTableRef().getAccountRef().addAccountRef(newId, oldId, new HashMap<>());
    }

    private DynamicObject copyToOrg(DynamicObject account, long orgId) {
        DynamicObject copy = (DynamicObject) new CloneUtils(true, true).clone(account);
        copy.set("id", DB.genGlobalLongId());
        DynamicObject org = getOrg(orgId);
        copy.set("createorg", org);
        copy.set("org", org);
        copy.set("useorg", org);
        return copy;
    }

    private DynamicObject getOrg(long orgId) {
        return orgs.computeIfAbsent(orgId, id -> BusinessDataServiceHelper.loadSingleFromCache(id, "bos_org"));
    }

    public String getOrgNum(long orgId) {
        DynamicObject org = getOrg(orgId);
        return org == null ? String.valueOf(orgId) : org.getString("number");
    }

    public String getOrgNumAndName(long orgId) {
        DynamicObject org = getOrg(orgId);
        return org == null ? String.valueOf(orgId) : org.getString("name") + "(" + org.getString("number") + ")";
    }

    private void loadTableTypes(Set<Long> tableIds) {
        for (Long tableId : tableIds) {
            tableIdTypeIds.put(tableId, new HashSet<>(16));
        }
        if (tableIds.isEmpty()) {
            return;
        }
        for (DynamicObject type : QueryServiceHelper.query("bd_accounttype", "id,accounttableid",
                new QFilter[] {new QFilter("accounttableid", "in", tableIds)})) {
            tableIdTypeIds.computeIfAbsent(type.getLong("accounttableid"), k -> new HashSet<>(16))
                    .add(type.getLong("id"));
        }
    }

    /**
     * For each table and create org of new accounts: the numbers of the accounts other orgs
     * assigned to the org (registered for it, created elsewhere), with the orgs that exclude each.
     */
    private void loadAtOrgAccounts(Map<Long, Set<Long>> tableNewAcctOrgs) {
        for (Map.Entry<Long, Set<Long>> tableOrgs : tableNewAcctOrgs.entrySet()) {
            long tableId = tableOrgs.getKey();
            for (Long orgId : tableOrgs.getValue()) {
                Map<String, Set<Long>> numbers = atOrgAccounts.computeIfAbsent(tableId, k -> new HashMap<>(4))
                        .computeIfAbsent(orgId, k -> new HashMap<>(16));
                Set<Long> assignedIds = new HashSet<>(16);
                for (Object[] row : queryOrgRows("t_bd_accountusereg", orgId, null)) {
                    if (!orgId.equals(row[2])) {
                        assignedIds.add((Long) row[0]);
                    }
                }
                if (assignedIds.isEmpty()) {
                    continue;
                }
                Map<Long, String> idNumbers = new HashMap<>(assignedIds.size());
                for (DynamicObject acct : QueryServiceHelper.query(ENTITY, "id,number",
                        new QFilter[] {new QFilter("id", "in", assignedIds), new QFilter("accounttable", "=", tableId)})) {
                    idNumbers.put(acct.getLong("id"), acct.getString("number"));
                }
                for (String number : idNumbers.values()) {
                    numbers.computeIfAbsent(number, k -> new HashSet<>(2));
                }
                if (idNumbers.isEmpty()) {
                    continue;
                }
                for (Object[] row : queryOrgRows("t_bd_accountexc", null, idNumbers.keySet())) {
                    numbers.get(idNumbers.get((Long) row[0])).add((Long) row[1]);
                }
            }
        }
    }

    /**
     * Rows {data id, use org id, create org id} of the use-registration or exclusion table, for one
     * use org and/or the given data ids.
     */
    private static List<Object[]> queryOrgRows(String table, Long orgId, Collection<Long> dataIds) {
        List<Object[]> rows = new ArrayList<>(16);
        if (dataIds != null && dataIds.isEmpty()) {
            return rows;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fdataid, fuseorgid, fcreateorgid from " + table + " where 1 = 1 ");
        if (orgId != null) {
            sql.append(" and fuseorgid = ? ", orgId);
        }
        if (dataIds != null) {
            sql.appendIn(" and fdataid ", new ArrayList<>(dataIds));
        }
        try (DataSet dataSet = DB.queryDataSet(AccountOpContext.class.getName(), DBRoute.of("fi"), sql)) {
            for (Row row : dataSet) {
                rows.add(new Object[] {row.getLong("fdataid"), row.getLong("fuseorgid"), row.getLong("fcreateorgid")});
            }
        }
        return rows;
    }

    private static Map<Object, DynamicObject> loadAccounts(Collection<?> ids) {
        Map<Object, DynamicObject> accounts = new HashMap<>(ids.size());
        if (ids.isEmpty()) {
            return accounts;
        }
        for (DynamicObject acct : BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(ENTITY))) {
            accounts.put(acct.getPkValue(), acct);
        }
        return accounts;
    }

    private static Collection<DynamicObject> loadLatestAccounts(long tableId, String number, QFilter orgFilter) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(ENTITY,
                new QFilter[] {orgFilter, new QFilter("accounttable", "=", tableId), new QFilter("number", "=", number),
                    new QFilter("enddate", "=", AccountVersionUtil.getEndDate())},
                null, -1);
        return loadAccounts(ids).values();
    }

    public Map<Object, DynamicObject> getDbDyos() {
        return dbDyos;
    }

    public Map<Object, DynamicObject> getParentAccounts() {
        return parentAccounts;
    }

    public Map<Long, Map<Long, Map<String, Set<Long>>>> getAtOrgAccounts() {
        return atOrgAccounts;
    }

    public Map<Long, Set<Long>> getTableIdTypeIds() {
        return tableIdTypeIds;
    }

    public Map<Long, Set<Long>> getExcAcctidOrgIds() {
        return excAcctidOrgIds;
    }

    public Map<Long, Long> getOrgPorgs() {
        return orgPorgs;
    }

    public Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> getTableOrgPAccts() {
        return tableOrgPAccts;
    }

    public Map<Long, Map<Long, Map<String, Set<DynamicObject>>>> getTableOrgSubAccts() {
        return tableOrgSubAccts;
    }

    public Map<String, AccountTableRefServiceParam> getRefServiceParam() {
        return refServiceParam;
    }

    public Collection<String> getNewLeafParentNum() {
        return newLeafParentNum;
    }

    public Set<Long> getClearCacheOrgs() {
        return clearCacheOrgs;
    }

    public void setClearCacheOrgs(Set<Long> clearCacheOrgs) {
        this.clearCacheOrgs = clearCacheOrgs;
    }

    public List<DynamicObject> getCustVersAccounts() {
        return custVersAccounts;
    }

    public List<DynamicObject> getUpdateAccounts() {
        return updateAccounts;
    }

    public List<DynamicObject> getUpdFullNameAccounts() {
        return updFullNameAccounts;
    }

    public Map<Long, Long> getNewAcctOldAcctId() {
        return newAcctOldAcctId;
    }

    public List<Object[]> getUseRegParams() {
        return useRegParams;
    }

    public List<Object[]> getExcParams() {
        return excParams;
    }

    public Map<Long, DynamicObject> getCustAccountMap() {
        return custAccountMap;
    }

    public Map<Long, Long> getAccCreateOrgIds() {
        return accCreateOrgIds;
    }

    public Collection<Long> getDeletePids() {
        return deletePids;
    }

    public List<Object[]> getSelfDomParams() {
        return selfDomParams;
    }
}
