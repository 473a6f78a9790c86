/*
 * Checks the version date chain of every account for each use organization. versionDateCheck walks
 * the distinct fuseorgid values of t_bd_accountusereg. versionDateCheckByOrg loads all versions of
 * the organization's accounts in the ctx account table and groups them into account number →
 * (start date → end date). test then judges each number: it reports when no version ends at
 * AccountVersionUtil.getEndDate(), and reports at most one broken link where a version's end date
 * is not another version's start date. Unresolvable organizations get one "organization does not
 * exist" result and are skipped.
 */
package kd.fi.bd.checktools.account.check.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.checktools.account.check.AbstractCheckSubscribeService;
import kd.fi.bd.checktools.account.check.ControlCheckCtx;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;

/**
 * @title: 版本化检查
 * @description: 校验各使用组织下科目各个版本之间的版本化日期
 */
public class VersionDateCheckSubscribeServiceImpl extends AbstractCheckSubscribeService {

    private Log logger = LogFactory.getLog(VersionDateCheckSubscribeServiceImpl.class);

    public VersionDateCheckSubscribeServiceImpl(ControlCheckCtx ctx) {
        super(ctx);
    }

    @Override
    protected boolean process() {

        versionDateCheck();

        // Returns true regardless of findings.
        return true;
    }

    private void versionDateCheck() {
        SqlBuilder sb = new SqlBuilder();
        // Grouping by fuseorgid yields each organization once.
        sb.append(" select fuseorgid from t_bd_accountusereg group by fuseorgid ");
        try (DataSet dataSet = DB.queryDataSet("RelationIncompleteCheckSubscribeServiceImpl", DB_ROUTE, sb)) {
            for (Row row : dataSet) {
                // Issues one account query per organization.
                versionDateCheckByOrg(row.getLong("fuseorgid"));
            }
        }
    }

    private void versionDateCheckByOrg(Long fuseorgid) {
        // A null org means no name is available, so only an org-level result is recorded.
        DynamicObject bosOrg = ctx.getOrgById(fuseorgid);
        if (null == bosOrg) {
            // 获取名称失败，则标记取组织名称失败
            AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO("", fuseorgid);
            ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO,
                    ResManager.loadKDString("组织不存在",
                            "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[0]),
                    ResManager.loadKDString("组织不存在",
                            "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[0])));
            // Returns early, skipping the account query for this organization.
            return;
        }
        SqlBuilder sb = new SqlBuilder();

        sb.append(" select a.fnumber, a.fstartdate, a.fenddate  ");
        sb.append(" from T_BD_ACCOUNT_u as u ");
        sb.append(" inner join t_bd_account as a on u.fdataid=a.fid ");
        sb.append(" where u.fuseorgid = ? ", fuseorgid);
        // Unlike the other checks, there is no end-date filter, because historical versions are
        // needed to follow the chain.
        sb.append(" and a.faccounttableid = ? ", ctx.getAccountTableId());

        String key = "fnumber";
        // Keyed by account number, then by start date. Two versions with the same start date
        // collapse into one entry, and the later row's end date wins.
        Map<String, Map<Date,Date>> accountDate = new HashMap<>(16);

        try (DataSet dataSet = DB.queryDataSet("RelationIncompleteCheckSubscribeServiceImpl", DB_ROUTE, sb)) {
            for (Row row : dataSet) {
                accountDate.computeIfAbsent(row.getString(key), k -> new HashMap<>(10)).put(row.getDate("fstartdate"),row.getDate("fenddate"));
            }
        }
        // Each account number is judged independently with its own start-to-end map.
        for (Map.Entry<String, Map<Date,Date>> entry: accountDate.entrySet()) {
            test(fuseorgid, bosOrg, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Judges one account's versions. First it checks that some version ends at getEndDate, then
     * that every other end date is the start date of another version.
     */
    private void test(Long fuseorgid, DynamicObject bosOrg, String fnumber, Map<Date,Date> dateMap) {
        // 科目没有最新版的信息
        if (!dateMap.values().contains(AccountVersionUtil.getEndDate())) {
            // 记录核对表资源格式化串
            String resultTip = String.format(ResManager.loadKDString("组织'%1$s'的'%2$s'科目版本化日期存在问题(缺失2999-12-31)",
                    "VersionDateChecksServiceImpl_1", "fi-bd-formplugin", new Object[0]),
                    bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")",
                    fnumber + "(" + fnumber + ")");

            // 记录检查结果
            AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(fnumber, fuseorgid);
            // The org name is set separately because the constructor only takes the number and the
            // org id.
            accountOrgPairVO.setOrgName(bosOrg.getString("name"));
            ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, resultTip,
                    ResManager.loadKDString("科目版本化日期", "VersionDateChecksServiceImpl_3",
                            "fi-bd-formplugin", new Object[0])));
        }
        // Example: versions A→B and B→E, where E is getEndDate. B is a start key, so the chain
        // passes. If the second version started at C instead of B, then B is not found and the
        // chain is reported.
        for (Map.Entry<Date,Date> dateEntry: dateMap.entrySet()) {
            Date fenddate = dateEntry.getValue();
            // 最新版
            if (fenddate == null || fenddate.compareTo(AccountVersionUtil.getEndDate()) == 0) {
                // A null end date is skipped the same way as the current version, so it never
                // counts as a break.
                continue;
            }
            // 结束日期须为另一版本的开始日期
            boolean b = dateMap.containsKey(fenddate);
            // The chain is broken when no version starts on this end date.
            if (!b) {
                // 记录核对表资源格式化串
                String resultTip = String.format(ResManager.loadKDString("组织'%1$s'的'%2$s'科目版本化日期存在问题（版本化日期不正确）",
                        "VersionDateChecksServiceImpl_2", "fi-bd-formplugin", new Object[0]),
                        bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")",
                        fnumber + "(" + fnumber + ")");

                // 记录检查结果
                AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(fnumber, fuseorgid);
                accountOrgPairVO.setOrgName(bosOrg.getString("name"));
                // Uses the same category label as the missing-latest result, so both problems are
                // grouped together.
                ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, resultTip,
                        ResManager.loadKDString("科目版本化日期", "VersionDateChecksServiceImpl_3",
                                "fi-bd-formplugin", new Object[0])));
                // Stops after the first break, so each account gets at most one such result, plus
                // possibly the missing-latest result added above.
                return;
            }


        }
    }

}
