package kd.fi.bd.formplugin.bdctrl.handle;

import java.util.ArrayList;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;

/**
 * Data work of the assign chain that goes beyond one account: registering the history versions of
 * an account versioned into an org, finding the leaf accounts below an account, and turning the
 * org's own parent accounts into non-leaf accounts when a leaf is assigned below them.
 */
public class AssignServiceHelper {

    private AssignServiceHelper() {
    }

    /**
     * Registers for the org the earlier versions of the account's master that the org or one of its
     * ancestors created and the org has not registered yet, flagged as assigned by assignOrgId (or
     * by their create org when there is none).
     *
     * @param orgPorgs org -> parent org, completed here from the org structure where a link is
     *            missing
     */
    public static void assignAllOldVersionAccts(long dataId, Long assignOrgId, long orgId, Map<Long, Long> orgPorgs) {
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "id,masterid,startdate",
                new QFilter[] {new QFilter("id", "=", dataId)});
        if (account == null) {
            return;
        }
        Set<Long> orgChain = getOrgChain(orgId, orgPorgs);
        List<DynamicObject> oldVersions = new ArrayList<>(4);
        Set<Long> oldVersionIds = new HashSet<>(4);
        for (DynamicObject version : QueryServiceHelper.query("bd_accountview", "id,createorg,ctrlstrategy,startdate",
                new QFilter[] {new QFilter("masterid", "=", account.getLong("masterid")),
                    new QFilter("startdate", "<", account.getDate("startdate"))})) {
            if (version.getLong("id") != dataId && orgChain.contains(version.getLong("createorg"))) {
                oldVersions.add(version);
                oldVersionIds.add(version.getLong("id"));
            }
        }
        if (oldVersions.isEmpty()) {
            return;
        }
        Set<Long> registered = queryRegisteredIds(orgId, oldVersionIds);
        List<Object[]> useRegParams = new ArrayList<>(oldVersions.size());
        for (DynamicObject version : oldVersions) {
            long versionId = version.getLong("id");
            if (registered.contains(versionId)) {
                continue;
            }
            long createOrgId = version.getLong("createorg");
            useRegParams.add(new Object[] {orgId, versionId, createOrgId, createOrgId, version.getString("ctrlstrategy"),
                "1", assignOrgId == null ? createOrgId : assignOrgId});
        }
        if (!useRegParams.isEmpty()) {
            AccountVersionUtil.doAssign(new ArrayList<>(0), useRegParams);
        }
    }

    /**
     * Ids of the latest leaf versions in the account's table that lie below the account (the
     * account itself included) and were created by the given org.
     */
    public static List<Long> getLeafs(DynamicObject acct, Long createOrgId) {
        List<Long> leafIds = new ArrayList<>(4);
        QFilter[] filters = new QFilter[] {new QFilter("accounttable", "=", acct.getLong("accounttable_id")),
            new QFilter("longnumber", "like", acct.getString("longnumber") + "%"), new QFilter("isleaf", "=", true),
            new QFilter("createorg", "=", createOrgId), new QFilter("enddate", "=", AccountVersionUtil.getEndDate())};
        for (DynamicObject leaf : QueryServiceHelper.query("bd_accountview", "id", filters)) {
            leafIds.add(leaf.getLong("id"));
        }
        return leafIds;
    }

    /**
     * A leaf assigned to an org that created its own account with the leaf's parent number gets a
     * child there: those parent accounts of the orgs (latest versions still marked as leaves) become
     * non-leaf accounts controlled at their own level.
     *
     * @param orgPorgs org -> parent org of the run; the parent accounts changed are the orgs' own
     */
    public static void trans2LeafAccount(Set<Long> acctIds, Long[] orgIds, Map<Long, Long> orgPorgs) {
        if (acctIds.isEmpty() || orgIds.length == 0) {
            return;
        }
        Set<String> parentNumbers = new HashSet<>(acctIds.size());
        Set<Long> tableIds = new HashSet<>(2);
        for (DynamicObject acct : QueryServiceHelper.query("bd_accountview", "id,accounttable,parent.number",
                new QFilter[] {new QFilter("id", "in", acctIds)})) {
            String parentNumber = acct.getString("parent.number");
            if (parentNumber != null && !parentNumber.isEmpty()) {
                parentNumbers.add(parentNumber);
                tableIds.add(acct.getLong("accounttable"));
            }
        }
        if (parentNumbers.isEmpty()) {
            return;
        }
        QFilter[] filters = new QFilter[] {new QFilter("createorg", "in", orgIds),
            new QFilter("accounttable", "in", tableIds), new QFilter("number", "in", parentNumbers),
            new QFilter("isleaf", "=", true), new QFilter("enddate", "=", AccountVersionUtil.getEndDate())};
        DynamicObject[] parentAccts = BusinessDataServiceHelper.load("bd_accountview", "isleaf,level,orgcontrollevel",
                filters);
        for (DynamicObject parentAcct : parentAccts) {
            parentAcct.set("isleaf", Boolean.FALSE);
            parentAcct.set("orgcontrollevel", parentAcct.getString("level"));
        }
        if (parentAccts.length > 0) {
            SaveServiceHelper.save(parentAccts);
        }
    }

    /**
     * The org and its ancestors.
     */
    private static Set<Long> getOrgChain(long orgId, Map<Long, Long> orgPorgs) {
        Set<Long> chain = new HashSet<>(8);
        Long cur = orgId;
        while (cur != null && cur != 0L && chain.add(cur)) {
            if (!orgPorgs.containsKey(cur)) {
                DynamicObject structure = QueryServiceHelper.queryOne("bos_org_structure", "org,parent",
                        new QFilter[] {new QFilter("view", "=", 10), new QFilter("org", "=", cur)});
                orgPorgs.put(cur, structure == null ? 0L : structure.getLong("parent"));
            }
            cur = orgPorgs.get(cur);
        }
        return chain;
    }

    private static Set<Long> queryRegisteredIds(long orgId, Set<Long> dataIds) {
        Set<Long> registered = new HashSet<>(dataIds.size());
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fdataid from t_bd_accountusereg where fuseorgid = ? ", orgId);
        sql.appendIn(" and fdataid ", new ArrayList<>(dataIds));
        try (DataSet dataSet = DB.queryDataSet(AssignServiceHelper.class.getName(), DBRoute.of("fi"), sql)) {
            for (Row row : dataSet) {
                registered.add(row.getLong("fdataid"));
            }
        }
        return registered;
    }
}
