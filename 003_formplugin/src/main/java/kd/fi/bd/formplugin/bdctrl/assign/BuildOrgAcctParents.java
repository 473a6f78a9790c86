package kd.fi.bd.formplugin.bdctrl.assign;

import java.util.ArrayList;
import java.util.Collection;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.AccountVersionUtil;

/**
 * Second assign step: decides for each account number which account the org has. When the org
 * already uses an account with the number (its latest version), that one, with the org's own
 * use-registration and exclusion ids for the versions of its master (a creating org counts all
 * versions it created as used). Otherwise the account of the org it is assigned from, with that
 * org's ids plus the account itself, which the org is to register as well. The parent account is
 * the account the org gets for the parent number.
 */
public class BuildOrgAcctParents extends AbstractAccountAssign {

    @Override
    protected boolean process(AccountAssignEvent accountAssignEvent) {
        OrgSingleAssignCtx ctx = accountAssignEvent.getAccountAssigner().getCtx();
        OrgSingleAssignCtx pCtx = accountAssignEvent.getAccountAssigner().getpCtx();
        long orgId = ctx.getUseOrgid();
        Map<String, OrgAcctParent> oapopMap = ctx.getOapopMap();
        if (oapopMap.isEmpty()) {
            return true;
        }
        Map<String, DynamicObject> usedAccounts = queryUsedAccounts(orgId, ctx.getAssignCtx().getAccountTableId(),
                oapopMap.keySet());
        Map<Long, List<DynamicObject>> masterVersions = queryVersions(usedAccounts.values());
        Set<Long> versionIds = new HashSet<>(16);
        masterVersions.values().forEach(versions -> versions.forEach(v -> versionIds.add(v.getLong("id"))));
        Set<Long> registeredIds = queryOrgDataIds("t_bd_accountusereg", orgId, versionIds);
        Set<Long> excludedIds = queryOrgDataIds("t_bd_accountexc", orgId, versionIds);

        for (OrgAcctParent oap : oapopMap.values()) {
            DynamicObject used = usedAccounts.get(oap.getAcctNum());
            if (used != null) {
                oap.setUsed(true);
                oap.setAcctId(used.getLong("id"));
                oap.setCreateOrgId(used.getLong("createorg"));
                oap.setAcctMasterId(used.getLong("masterid"));
                oap.setAcctName(used.getString("name"));
                oap.setCtrlstrategy(used.getString("ctrlstrategy"));
                for (DynamicObject version : masterVersions.get(used.getLong("masterid"))) {
                    long versionId = version.getLong("id");
                    if (registeredIds.contains(versionId) || version.getLong("createorg") == orgId) {
                        oap.getUseregIds().add(versionId);
                    }
                    if (excludedIds.contains(versionId)) {
                        oap.getExcIds().add(versionId);
                    }
                }
                continue;
            }
            OrgAcctParent poap = pCtx == null ? null : pCtx.getOapopMap().get(oap.getAcctNum());
            if (poap == null || poap.getAcctId() == null) {
                // Neither the org nor the org it is assigned from has an account with this number.
                oap.setNeedDeal(false);
                continue;
            }
            oap.setAcctId(poap.getAcctId());
            oap.setCreateOrgId(poap.getCreateOrgId());
            oap.setAcctMasterId(poap.getAcctMasterId());
            oap.setAcctName(poap.getAcctName());
            oap.setCtrlstrategy(poap.getCtrlstrategy());
            oap.getUseregIds().addAll(poap.getUseregIds());
            oap.getUseregIds().add(poap.getAcctId());
            oap.getExcIds().addAll(poap.getExcIds());
        }
        for (OrgAcctParent oap : oapopMap.values()) {
            OrgAcctParent parent = oap.getpAcctNum() == null ? null : oapopMap.get(oap.getpAcctNum());
            if (parent != null) {
                oap.setpAcctId(parent.getAcctId());
                oap.setpAcctName(parent.getAcctName());
            }
        }
        return true;
    }

    /**
     * number -> latest account version the org may use; the org's own account wins over one it was
     * assigned.
     */
    private Map<String, DynamicObject> queryUsedAccounts(long orgId, long tableId, Collection<String> numbers) {
        QFilter[] filters = new QFilter[] {BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId),
            new QFilter("accounttable", "=", tableId), new QFilter("number", "in", numbers),
            new QFilter("enddate", "=", AccountVersionUtil.getEndDate())};
        Map<String, DynamicObject> usedAccounts = new HashMap<>(numbers.size());
        for (DynamicObject acct : QueryServiceHelper.query("bd_accountview",
                "id,number,name,masterid,createorg,ctrlstrategy", filters)) {
            String number = acct.getString("number");
            DynamicObject known = usedAccounts.get(number);
            if (known == null || (known.getLong("createorg") != orgId && acct.getLong("createorg") == orgId)) {
                usedAccounts.put(number, acct);
            }
        }
        return usedAccounts;
    }

    /**
     * master id -> all versions (id, createorg) of the masters of the given accounts.
     */
    private Map<Long, List<DynamicObject>> queryVersions(Collection<DynamicObject> accounts) {
        Map<Long, List<DynamicObject>> masterVersions = new HashMap<>(accounts.size());
        if (accounts.isEmpty()) {
            return masterVersions;
        }
        Set<Long> masterIds = new HashSet<>(accounts.size());
        for (DynamicObject acct : accounts) {
            masterIds.add(acct.getLong("masterid"));
            masterVersions.put(acct.getLong("masterid"), new ArrayList<>(2));
        }
        for (DynamicObject version : QueryServiceHelper.query("bd_accountview", "id,masterid,createorg",
                new QFilter[] {new QFilter("masterid", "in", masterIds)})) {
            masterVersions.get(version.getLong("masterid")).add(version);
        }
        return masterVersions;
    }

    /**
     * The data ids among the given ones that the table (use registration or exclusion) holds for the
     * org.
     */
    static Set<Long> queryOrgDataIds(String table, long orgId, Collection<Long> dataIds) {
        Set<Long> orgDataIds = new HashSet<>(dataIds.size());
        if (dataIds.isEmpty()) {
            return orgDataIds;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fdataid from " + table + " where fuseorgid = ? ", orgId);
        sql.appendIn(" and fdataid ", new ArrayList<>(dataIds));
        try (DataSet dataSet = DB.queryDataSet(BuildOrgAcctParents.class.getName(), DBRoute.of("fi"), sql)) {
            for (Row row : dataSet) {
                orgDataIds.add(row.getLong("fdataid"));
            }
        }
        return orgDataIds;
    }
}
