/*
 * Reports account numbers that occur more than once among the current-version accounts assigned to
 * the same use organization in the ctx account table. One grouped query returns each duplicated
 * (organization, number) pair with its count. Each pair becomes a failed result carrying the
 * count, or an "organization does not exist" result when the organization lookup returns null.
 */
package kd.fi.bd.checktools.account.check.service;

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
 * @title: 科目重复检查
 */
public class RepeatAccountCheckSubscribeServiceImpl extends AbstractCheckSubscribeService {

    private Log logger = LogFactory.getLog(RepeatAccountCheckSubscribeServiceImpl.class);

    public RepeatAccountCheckSubscribeServiceImpl(ControlCheckCtx ctx) {
        super(ctx);
    }

    @Override
    protected boolean process() {
        SqlBuilder sql = new SqlBuilder();
        // fnumbercount is the number of current rows sharing this number in this organization.
        sql.append(" select u.fuseorgid,a.fnumber,count(a.fnumber) as fnumbercount ");
        sql.append(" from T_BD_ACCOUNT_u as u");
        sql.append(" inner join t_bd_account as a on u.fdataid=a.fid ");
        sql.append(" where a.fenddate = ? ", AccountVersionUtil.getEndDate()); // 只查询最新的科目计入重复检查 历史版本可有重复的科目
        // Limits the check to the account table chosen in ctx.
        sql.append(" and a.faccounttableid = ?", ctx.getAccountTableId());
        sql.append(" group by a.fnumber,u.fuseorgid");
        // Grouping by number and organization and keeping counts above 1 means only duplicates
        // come back. For example, three current rows of 1001 for org 5 produce one row with
        // fnumbercount 3.
        sql.append(" having count(a.fnumber)>1");
        try (DataSet dataSet = DB.queryDataSet("LongNumberCheckSubscribeServiceImpl", DB_ROUTE, sql)) {
            for (Row row : dataSet) {
                // Resolves the use organization for the message; null means ctx could not find it.
                DynamicObject bosOrg = ctx.getOrgById(row.getLong("fuseorgid"));
                if (null == bosOrg) {
                    // 记录检查结果
                    AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO("", row.getLong("fuseorgid"));
                    // Without an organization, the result holds an empty account number and the
                    // org id, with the same text as message and category.
                    ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO,
                            ResManager.loadKDString("组织不存在",
                                    "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[0]),
                            ResManager.loadKDString("组织不存在",
                                    "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[0])));
                    // Skips the formatted message, which needs the organization's name and number.
                    continue;
                }
                // 记录核对表资源格式化串
                String resultTip = String.format(ResManager.loadKDString("组织'%1$s'的'%2$s'科目的重复了'%3$s'次",
                        "RepeatAccountChecksServiceImpl_1", "fi-bd-formplugin", new Object[0]),
                        bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")",
                        row.getString("fnumber") + "(" + row.getString("fnumber") + ")",
                        row.getInteger("fnumbercount") + "(" + row.getInteger("fnumbercount") + ")");

                // 记录检查结果
                AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(row.getString("fnumber"), row.getLong("fuseorgid"));
                // The org name is set separately because the constructor only takes the number and
                // the org id.
                accountOrgPairVO.setOrgName(bosOrg.getString("name"));
                // The category label "科目重复" marks duplicate-number results.
                ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, resultTip,
                        ResManager.loadKDString("科目重复", "RepeatAccountChecksServiceImpl_2",
                                "fi-bd-formplugin", new Object[0])));
            }
        }
        // Returns true however many duplicates were recorded.
        return true;
    }

}
