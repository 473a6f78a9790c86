/*
 * Validates account deletion and writes an operation log entry for each account before any check
 * runs. preprateData first works out, per creating org, which masterids have child accounts in
 * subordinate orgs. Each account then goes through ordered checks: no sub-accounts below, not
 * versioned unless deleting from the version list, still the latest version, no business
 * references found by BizHappenUtils, and no row in the preset cash-flow entry table. The first
 * failing check adds an error and moves on to the next account, so each account gets at most one
 * message.
 */
package kd.fi.bd.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLogEntry;
import kd.fi.bd.util.AccountOperationLogUtil;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.util.PerformanceMonitor;

/**
 * 科目删除验证
 *
 */
public class AccountviewDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Log entries are built and written for every account in the batch before validation, so
        // accounts that later fail a check are logged too.
        List<OperationLogEntry> entryList  = new ArrayList<>(8);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject account = extendedDataEntity.getDataEntity();
            OperationLogEntry entry = new OperationLogEntry(account.getLong("createorg_id"),
                    account.getLong("id"), AccountOperationType.DELETE, Boolean.TRUE);
            entry.setNumber(account.getString("number"));
            entry.setAccountName(account.getString("name"));
            entryList.add(entry);
        }
        AccountOperationLogUtil.addLogEntryRow(entryList);
        Map<Long, Set<Long>> hasSubAccts = new HashMap<>();
        Map<String, Set<Long>> hasSubAcctOrgMap = new HashMap<>();
        //计算准备验证数据
        preprateData(hasSubAccts, hasSubAcctOrgMap);
        // Only whether the versionlist variable is present matters, not its value.
        boolean isVersionList = this.getOption().containsVariable("versionlist");
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject acct = extendedDataEntity.getDataEntity();
            long masterid = acct.getLong("masterid");
            long orgid = acct.getLong("createorg_id");
            Set<Long> subAccts = hasSubAccts.get(orgid);
            if (subAccts != null && subAccts.contains(masterid)) {
                // The key must match the format built in preprateData: creating org id and
                // masterid joined by an underscore, so org 5 and masterid 42 give 5_42.
                Set<Long> hasSubAccOrgIds = hasSubAcctOrgMap.get(orgid + "_" + masterid);
                DynamicObjectCollection qryResult = QueryServiceHelper.query("bos_org", "number,name",
                        new QFilter[]{new QFilter("id", "in", hasSubAccOrgIds)});
                // Each org is shown as name(number). The set removes duplicates, and the joined
                // order is unspecified.
                Set<String> orgInfos = qryResult.stream()
                        .map(d -> d.getString("name")+"("+d.getString("number")+")")
                        .collect(Collectors.toSet());
                String errTips = String.join(",", orgInfos);
                addMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("请先删除下级核算组织该科目的下级科目。存在下级科目的组织为：%s", "AccountviewDeleteValidator_10", "fi-bd-opplugin", new Object[0]), errTips),
                        ErrorLevel.Error);
                continue;
            }
            /*非版本列表删除时，只允许删除未版本化的科目*/
            if (!isVersionList && acct.getLong("id") != acct.getLong("masterid")) {
                addMessage(extendedDataEntity, ResManager.loadKDString("该科目已被版本化，请前往版本化记录表删除。", "AccountviewDeleteValidator_3", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }
            // Accounts whose end date is not the open end date from AccountVersionUtil.getEndDate
            // are rejected, so only the latest version can be deleted.
            if (0 != AccountVersionUtil.compareDate(acct.getDate("enddate"), AccountVersionUtil.getEndDate())) {
                addMessage(extendedDataEntity, ResManager.loadKDString("该科目不是最新版本科目，不允许删除", "AccountviewDeleteValidator_4", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }
            long accId = acct.getLong("id");
            //检查是否被业务引用
            if (BizHappenUtils.exist(accId, Collections.EMPTY_SET)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("该科目存在相关业务（凭证、余额、初始化等）引用，不允许删除。", "AccountviewDeleteValidator_13", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }
            //检查其它应用是否引用
            if (isExistPreset(accId)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("存在引用不能被删除，“科目现金流量映射关系”的字段“科目”引用了此资料数据。", "AccountviewDeleteValidator_14", "fi-bd-opplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }
        }
    }

    private void preprateData(Map<Long, Set<Long>> hasSubAccts, Map<String, Set<Long>> hasSubAcctOrgMap) {
        Map<Long, List<Long>> orgMap = new HashMap<>();
        Set<Long> tableSet = new HashSet<>(dataEntities.length);
        // tableSet and idSet gather the tables and masterids of the whole batch, so the single
        // query per org covers all of its accounts.
        Set<Long> idSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject acct = extendedDataEntity.getDataEntity();
            long accttableid = acct.getLong("accounttable_id");
            long masterid = acct.getLong("masterid");
            long orgid = acct.getLong("createorg_id");
            // Subordinate-org lists are cached per creating org, so an org shared by several
            // accounts is resolved once. Passing false excludes the org itself, so children in the
            // same org do not block the delete.
            List<Long> orgids = orgMap.get(orgid);
            List<Long> paramOrg = new ArrayList<>();
            paramOrg.add(orgid);
            if (orgids == null) {
                //不包含本级的下级核算组织
                orgids = OrgUnitServiceHelper.getAllSubordinateOrgs("10", paramOrg, false);
                orgMap.put(orgid, orgids);
            }
            tableSet.add(accttableid);
            idSet.add(masterid);

        }
        for (Map.Entry<Long, List<Long>> entry : orgMap.entrySet()) {
            // Finds accounts in the subordinate orgs, in any batch table, whose parent's masterid
            // is a batch masterid. Each hit marks its parent masterid under the org being
            // processed and records the child's own org.
            DynamicObjectCollection accts = QueryServiceHelper.query("bd_accountview",
                    "id,masterid,parent.masterid,createorg,accounttable",
                    new QFilter[]{
                            new QFilter("createorg", "in", entry.getValue()),
                            new QFilter("accounttable", "in", tableSet),
                            new QFilter("parent.masterid", "in", idSet)
                    });
            long curOrgId = entry.getKey();
            for (DynamicObject acct : accts) {
                long pmasterid = acct.getLong("parent.masterid");
                Set<Long> acctIds = hasSubAccts.computeIfAbsent(curOrgId, k -> new HashSet<>());
                Set<Long> hasSubAccOrgIds = hasSubAcctOrgMap.computeIfAbsent(curOrgId + "_" + pmasterid, k -> new HashSet<>());
                acctIds.add(pmasterid);
                hasSubAccOrgIds.add(acct.getLong("createorg"));
            }
        }

    }

    /***
     * 检查其它应用是否存在引用
     */
    private boolean isExistPreset(final long accountId) {
        // An id of 0 returns false without touching the database.
        if (accountId == 0) {
            return false;
        }
        final SqlBuilder sqlBuilder = new SqlBuilder();
        // TOP 1 limits the result to one row, and the handler returns true when a row exists. The
        // query runs on the fi route, wrapped by PerformanceMonitor.watch with the SQL passed
        // along.
        sqlBuilder.append("select TOP 1 fid from t_gl_presetcfentry where ");
        sqlBuilder.append("faccountid = ? ", new Object[]{accountId});
        return (Boolean) PerformanceMonitor.watch(() -> (Boolean) DB.query(DBRoute.of("fi"), sqlBuilder,
                        new ResultSetHandler<Boolean>() {
                            @Override
                            public Boolean handle(ResultSet rs) throws Exception {
                                return rs.next();
                            }
                        })
                , 10, sqlBuilder);


    }

}
