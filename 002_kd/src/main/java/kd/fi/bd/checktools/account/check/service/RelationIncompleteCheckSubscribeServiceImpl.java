/*
 * For each use organization, finds account codes that appear inside long numbers but have no
 * current-version account assigned to that organization. process() walks the distinct fuseorgid
 * values of t_bd_accountusereg and checks one organization at a time. For each organization, it
 * loads the number and long number of accounts in the ctx account table whose end date equals
 * AccountVersionUtil.getEndDate(). It collects the accounts' own numbers and every long-number
 * segment, then reports each segment that is not among the numbers. An organization that ctx
 * cannot resolve gets a single "organization does not exist" result and is not checked further.
 */
package kd.fi.bd.checktools.account.check.service;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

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
 * @title: 检查使用组织下是否有缺失的科目
 */
public class RelationIncompleteCheckSubscribeServiceImpl extends AbstractCheckSubscribeService {

    private Log logger = LogFactory.getLog(RelationIncompleteCheckSubscribeServiceImpl.class);

    public RelationIncompleteCheckSubscribeServiceImpl(ControlCheckCtx ctx) {
        super(ctx);
    }

    @Override
    protected boolean process() {

        // 上级科目不在本组织下
        checkIsMissingUpperOrLower();
        // Returns true regardless of what was found.
        return true;
    }

    /**
     * 按使用组织逐个检查长编码中出现的科目编码在该组织下是否存在
     */
    private void checkIsMissingUpperOrLower() {
        SqlBuilder sb = new SqlBuilder();
        // Grouping by fuseorgid yields each organization once, so each organization is checked
        // once.
        sb.append(" select fuseorgid from t_bd_accountusereg group by fuseorgid ");
        try (DataSet dataSet = DB.queryDataSet("RelationIncompleteCheckSubscribeServiceImpl", DB_ROUTE, sb)) {
            for (Row row : dataSet) {
                // Issues one account query per organization.
                checkIsMissingUpperOrLowerByOrgId(row.getLong("fuseorgid"));
            }
        }
    }

    private void checkIsMissingUpperOrLowerByOrgId(Long fuseorgid) {
        logger.info("checkIsMissingUpperOrLowerByOrgId: fuseorgid={}", fuseorgid);
        // A null org means no name can be shown, so an org-only result is recorded instead of any
        // account results.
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

        sb.append(" select a.fnumber,a.flongnumber ");
        sb.append(" from T_BD_ACCOUNT_u as u ");
        sb.append(" inner join t_bd_account as a on u.fdataid=a.fid ");
        sb.append(" where u.fuseorgid = ? ", fuseorgid);
        sb.append(" and a.faccounttableid = ? ", ctx.getAccountTableId());
        // The end-date filter limits the check to current versions, so a code that exists only in
        // a historical version still counts as missing.
        sb.append(" and a.fenddate = ? ", AccountVersionUtil.getEndDate()); // 只查询最新版的数据

        // The sets drop duplicates, so a parent code referenced by many children is reported only
        // once per organization.
        Set<String> numberSet = new HashSet<>(1000);
        Set<String> longNumberSplitSet = new HashSet<>(1000);

        try (DataSet dataSet = DB.queryDataSet("RelationIncompleteCheckSubscribeServiceImpl", DB_ROUTE, sb)) {
            for (Row row : dataSet) {
                numberSet.add(row.getString("fnumber"));
                String flongnumber = row.getString("flongnumber");
                // Each segment becomes a required code. For example, long number "1001_100101"
                // yields "1001" and "100101"; if the organization only has 100101, then "1001" is
                // reported.
                String[] split = flongnumber.split("_");
                Collections.addAll(longNumberSplitSet, split);
            }
        }
        // The comparison runs only after all rows are loaded, because the account for a segment
        // may come later in the result set.
        for (String numberSplit : longNumberSplitSet) {
            // 长编码中出现的编码在本组织下没有对应科目
            if (!numberSet.contains(numberSplit)) {
                // 记录核对表资源格式化串
                String resultTip = String.format(ResManager.loadKDString("组织'%1$s'的'%2$s'科目缺失",
                        "RelationIncompleteChecksServiceImpl_1", "fi-bd-formplugin", new Object[0]),
                        bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")",
                        numberSplit + "(" + numberSplit + ")");

                // 记录检查结果
                AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(numberSplit, fuseorgid);
                // The org name is set separately because the constructor only takes the code and
                // the org id.
                accountOrgPairVO.setOrgName(bosOrg.getString("name"));
                // The category label "科目缺失" marks these results as missing accounts.
                ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, resultTip,
                        ResManager.loadKDString("科目缺失", "RelationIncompleteChecksServiceImpl_3",
                                "fi-bd-formplugin", new Object[0])));
            }
        }
    }

}
