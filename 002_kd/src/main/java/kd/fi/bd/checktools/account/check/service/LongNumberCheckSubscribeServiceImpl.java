/*
 * Runs two consistency checks over the accounts of the account table held in ctx and adds a failed
 * result to ctx for each offending row. process() calls existsfname and then existsfna. The first
 * check joins the zh_CN localized names and flags rows whose name or full name is missing or
 * blank. The second flags rows whose level disagrees with the number of underscore-separated
 * segments in the long number. Both checks resolve the creating organization through
 * ctx.getOrgById and record an "organization does not exist" result when that lookup returns null.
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
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AccountOrgPairVO;

/**
 * @title: 科目名称/长名称以及级次与长编码一致性检查
 */
public class LongNumberCheckSubscribeServiceImpl extends AbstractCheckSubscribeService {

    private Log logger = LogFactory.getLog(LongNumberCheckSubscribeServiceImpl.class);

    public LongNumberCheckSubscribeServiceImpl(ControlCheckCtx ctx) {
        super(ctx);
    }

    @Override
    protected boolean process() {

        // Both checks only append results to ctx, so their order only decides the order in which
        // results are listed.
        existsfname();

        this.existsfna();

        // Returns true however many failures were recorded.
        return true;
    }

    /**
     * 检查科目表科目 多语言表存在科目名称/长名称是null或者空字符串
     */
    private void existsfname() {
        SqlBuilder sql = new SqlBuilder();
        sql.append(" select a.fcreateorgid,a.fnumber,a.flevel,a.flongnumber,l.fname,l.ffullname ");
        sql.append(" from T_BD_ACCOUNT as a ");
        // The left join keeps accounts that have no zh_CN row; for those, name and full name come
        // back null, so the null tests below flag them.
        sql.append(" left join t_Bd_account_l as l on a.fid=l.fid and l.flocaleid = ? ", "zh_CN");
        // Restricts the check to the account table chosen in ctx; other tables are not scanned.
        sql.append(" where a.faccounttableid = ? ", ctx.getAccountTableId());
        sql.append(" and (l.fname is null or l.ffullname is null or l.fname =' '  or l.ffullname = ' ' ) ");
        // try-with-resources closes the DataSet once iteration ends or throws.
        try (DataSet dataSet = DB.queryDataSet("LongNumberCheckSubscribeServiceImpl", DB_ROUTE, sql)) {
            for (Row row : dataSet) {
                // Looks up the account's creating organization; null means ctx could not find it.
                DynamicObject bosOrg = ctx.getOrgById(row.getLong("fcreateorgid"));
                if (null == bosOrg) {
                    // 记录检查结果
                    AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO("", row.getLong("fcreateorgid"));
                    // With no organization object, the result carries an empty account number and
                    // only the org id, and the same text serves as both message and category.
                    ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO,
                            ResManager.loadKDString("组织不存在",
                                    "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[0]),
                            ResManager.loadKDString("组织不存在",
                                    "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[0])));
                    // Skips the formatted message, which needs the organization's name and number.
                    continue;
                }
                // 记录核对表资源格式化串
                String resultTip = String.format(ResManager.loadKDString("组织'%1$s'的'%2$s'科目的名称'%3$s'或者长名称'%4$s'不正确",
                        "LongNumberChecksServiceImpl_1", "fi-bd-formplugin", new Object[0]),
                        bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")",
                        row.getString("fnumber") + "(" + row.getString("fnumber") + ")",
                        row.getString("fname") + "(" + row.getString("fname") + ")",
                        row.getString("ffullname") + "(" + row.getString("ffullname") + ")");
                // 记录检查结果
                AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(row.getString("fnumber"), row.getLong("fcreateorgid"));
                // The organization name is set separately because the constructor only takes the
                // account number and the org id.
                accountOrgPairVO.setOrgName(bosOrg.getString("name"));
                // The third argument is the category label "科目名称", which groups name failures
                // apart from the level check's "科目编码" results.
                ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, resultTip,
                        ResManager.loadKDString("科目名称", "LongNumberChecksServiceImpl_2",
                                "fi-bd-formplugin", new Object[0])));
            }
        }
    }

    // 检查科目表科目级次和科目长编码长度不一致
    private void existsfna() {
        SqlBuilder sql = new SqlBuilder();
        sql.append(" select a.fcreateorgid,a.fnumber,a.flevel,a.flongnumber ");
        sql.append(" from T_BD_ACCOUNT as a ");
        // The expected level is the count of underscores plus one. For example, flongnumber
        // "1001_01_02" has length 10, or 8 with the underscores removed, so 10 - 8 + 1 = 3, and a
        // row with flevel 2 is returned.
        sql.append(" where (a.flevel <> (length(a.flongnumber) - length( replace (a.flongnumber, '_' , '' )) + 1)) ");
        sql.append(" and a.faccounttableid = ? ", ctx.getAccountTableId());
        try (DataSet dataSet = DB.queryDataSet("LongNumberCheckSubscribeServiceImpl", DB_ROUTE, sql)) {
            for (Row row : dataSet) {
                DynamicObject bosOrg = ctx.getOrgById(row.getLong("fcreateorgid"));
                // Unknown organizations are handled the same way as in existsfname: an org-only
                // result is recorded and the row is skipped.
                if (null == bosOrg) {
                    // 记录检查结果
                    AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO("", row.getLong("fcreateorgid"));
                    ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO,
                            ResManager.loadKDString("组织不存在",
                                    "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[0]),
                            ResManager.loadKDString("组织不存在",
                                    "RelationIncompleteChecksServiceImpl_2", "fi-bd-formplugin", new Object[0])));
                    continue;
                }
                // 记录核对表资源格式化串
                String resultTip = String.format(ResManager.loadKDString("组织'%1$s'的'%2$s'科目的科目级次'%3$s'或者长编码'%4$s'不正确",
                        "LongNumberChecksServiceImpl_3", "fi-bd-formplugin", new Object[0]),
                        bosOrg.getString("name") + "(" + bosOrg.getString("number") + ")",
                        row.getString("fnumber") + "(" + row.getString("fnumber") + ")",
                        row.getString("flevel") + "(" + row.getString("flevel") + ")",
                        row.getString("flongnumber") + "(" + row.getString("flongnumber") + ")");
                // 记录检查结果
                AccountOrgPairVO accountOrgPairVO = new AccountOrgPairVO(row.getString("fnumber"), row.getLong("fcreateorgid"));
                accountOrgPairVO.setOrgName(bosOrg.getString("name"));
                // The category label "科目编码" marks these as level/long-number mismatches.
                ctx.addTaskExecutionResult(TaskExecutionResult.failed(accountOrgPairVO, resultTip,
                        ResManager.loadKDString("科目编码", "LongNumberChecksServiceImpl_4",
                                "fi-bd-formplugin", new Object[0])));
            }
        }
    }
}
