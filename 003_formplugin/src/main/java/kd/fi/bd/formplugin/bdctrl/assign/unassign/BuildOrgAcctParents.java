/*
 * Fills one org's unassign records in three passes over the accounts of its numbers in the run's
 * account table. A first query reads every account with those numbers, whatever org created it,
 * and records the versions plus the details of the registered accounts. Next, the registered ids
 * are copied from the run data. Last, the org's exclusion rows for all ids read are looked up and
 * mapped back to their numbers by a second query. Numbers without a record in the context's map
 * are skipped.
 */
package kd.fi.bd.formplugin.bdctrl.assign.unassign;

import java.util.ArrayList;
import java.util.HashSet;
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

/**
 * Second unassign step: fills the records of the numbers the org holds with what unassigning
 * removes there: the account ids registered for the org, the versions the org made of these
 * accounts (created by the org on another master) with their end dates, and the org's exclusion
 * ids of the accounts with these numbers.
 */
public class BuildOrgAcctParents extends AbstractUnAssign {

    @Override
    protected boolean process(UnAssignEvent unAssignEvent) {
        OrgSingleAssignCtx ctx = unAssignEvent.getUnAssigner().getCtx();
        UnAssignCtx assignCtx = ctx.getAssignCtx();
        Long orgId = ctx.getUseOrgid();
        Map<String, OrgAccountInfo> datas = assignCtx.getOrgAndDatas().get(orgId);
        // With no data for the org, its records stay as the first step built them, with no ids.
        if (datas == null || datas.isEmpty()) {
            return true;
        }
        Set<Long> numberAcctIds = new HashSet<>(16);
        // The filter keeps only the org's own numbers, so the datas.get below never returns null
        // for a matched account.
        for (DynamicObject acct : QueryServiceHelper.query("bd_accountview",
                "id,number,name,masterid,createorg,ctrlstrategy,enddate",
                new QFilter[] {new QFilter("accounttable", "=", assignCtx.getAccountTableId()),
                    new QFilter("number", "in", datas.keySet())})) {
            OrgAcctParent oap = ctx.getOapopMap().get(acct.getString("number"));
            if (oap == null) {
                continue;
            }
            long acctId = acct.getLong("id");
            // Every account with a held number, registered or not, is a candidate for the
            // exclusion lookup.
            numberAcctIds.add(acctId);
            // An id that differs from its master id marks a version. For example, id 12 on master
            // 10, created by this org, is recorded with its end date, while master 10 itself never
            // is.
            if (acct.getLong("createorg") == orgId && acctId != acct.getLong("masterid")) {
                oap.getVersionIds().add(acctId);
                oap.getVersionAcctIDEndDateMap().put(acctId, acct.getDate("enddate"));
            }
            // Name, master and create org come from a registered account; when several are
            // registered, the last one read wins.
            if (datas.get(acct.getString("number")).getAccountIds().contains(acctId)) {
                oap.setAcctName(acct.getString("name"));
                oap.setAcctMasterId(acct.getLong("masterid"));
                oap.setCreateOrgId(acct.getLong("createorg"));
                oap.setCtrlstrategy(acct.getString("ctrlstrategy"));
            }
        }
        Set<Long> excludedIds = queryExcludedIds(orgId, numberAcctIds);
        for (Map.Entry<String, OrgAccountInfo> data : datas.entrySet()) {
            OrgAcctParent oap = ctx.getOapopMap().get(data.getKey());
            if (oap == null) {
                continue;
            }
            oap.getUseregIds().addAll(data.getValue().getAccountIds());
        }
        // The exclusion table returns ids only, so their numbers are read again to find each
        // record.
        if (!excludedIds.isEmpty()) {
            for (DynamicObject acct : QueryServiceHelper.query("bd_accountview", "id,number",
                    new QFilter[] {new QFilter("id", "in", excludedIds)})) {
                OrgAcctParent oap = ctx.getOapopMap().get(acct.getString("number"));
                if (oap != null) {
                    oap.getExcIds().add(acct.getLong("id"));
                }
            }
        }
        return true;
    }

    private Set<Long> queryExcludedIds(Long orgId, Set<Long> dataIds) {
        Set<Long> excludedIds = new HashSet<>(dataIds.size());
        // An empty set returns at once, with no query run.
        if (dataIds.isEmpty()) {
            return excludedIds;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fdataid from t_bd_accountexc where fuseorgid = ? ", orgId);
        sql.appendIn(" and fdataid ", new ArrayList<>(dataIds));
        try (DataSet dataSet = DB.queryDataSet(BuildOrgAcctParents.class.getName(), DBRoute.of("fi"), sql)) {
            for (Row row : dataSet) {
                excludedIds.add(row.getLong("fdataid"));
            }
        }
        return excludedIds;
    }
}
