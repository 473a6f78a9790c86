/*
 * Seeds assistant-item dictionaries and accounting-structure data from bundled SQL scripts during
 * an upgrade, only for a data center that still looks new. beforeExecuteSqlWithResult gates the
 * work on three checks and then calls doInitAssistItemAndAccountRelevant. That method runs two
 * groups of scripts, each in its own new transaction: the first on the sys route, the second on
 * the fi route. getSqlList reads each script line by line, and each line runs as one statement
 * after its "100000" text is replaced by the root organization id.
 */
package kd.fi.bd.upgradeservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * @Description 预置辅助项和核算体系相关数据
 */
public class AccountRelevantInitService implements IUpgradeService {
    //日志对象
    private static final Log LOG = LogFactory.getLog(AccountRelevantInitService.class);
    //财务库和系统库路由
    private static final DBRoute FI = DBRoute.of("fi"), SYS = DBRoute.of("sys");
    //初始化脚本目录前缀
    private static final String DIR = "accountinit";

    /**
     * 执行脚本前的升级任务
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        //加入异常捕获
        try {
            // All three must hold: the assistant-type entity holds exactly the one expected
            // record, and neither the account table nor the voucher type entity has a row;
            // otherwise nothing is written and the result still reports success with a skip log.
            if(onlyHaveCustomerAssist() && !existAccountTable() && !existVoucherType()) //只有客户维度且无科目表和凭证类型时才执行初始化
                doInitAssistItemAndAccountRelevant();
            else
                result.setLog("is not new user,skip init");
            result.setSuccess(true);
        } catch (Exception e) {
            // Failures from any check or script become an unsuccessful result carrying the stack
            // trace instead of propagating out of the upgrade hook.
            result.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
            result.setSuccess(false);
            LOG.error(e);
        }

        return result;
    }

    //判断是否只有客户预制维度
    private boolean onlyHaveCustomerAssist() {
        // Rows come back ordered by id, so the first row holds the lowest id.
        try(final DataSet ds = QueryServiceHelper.queryDataSet("AccountRelevantInitService.onlyHaveConsumerAssist",
                "bd_asstacttype","id", new QFilter[0], "id")){
            if(ds.hasNext()){
                final Row row = ds.next();
                // True only when that first id is the fixed value and no second row follows; an
                // empty entity, another id or any extra row gives false.
                return row.getLong("id").equals(251805847271815168L) && !ds.hasNext();
            }
        }

        return false;
    }

    //预置辅助项和核算相关数据
    private void doInitAssistItemAndAccountRelevant() {
        try(final TXHandle requiresNew = TX.requiresNew()){
            try{
                //预置辅助项和核算相关字典
                Stream.of(
                        "t_bas_flex_property"
                        ,"t_bas_flex_property_l"
                        ,"t_bd_ctrlstrategydetail"
                ).map(this::getSqlList).flatMap(List::stream).forEach(line-> DB.execute(SYS,line.replace("100000",String.valueOf(OrgUnitServiceHelper.getRootOrgId()))));

            }catch (Exception e){
                // Marking rollback before rethrowing undoes this group's executed statements, and
                // the rethrow reaches the catch in beforeExecuteSqlWithResult.
                requiresNew.markRollback();
                throw e;
            }
        }

        // The fi group runs its scripts in the listed order, one file after another.
        try(final TXHandle requiresNew = TX.requiresNew()){
            try{
                //预置核算体系表
                Stream.of(
                        "t_bd_accounttable"
                        ,"t_bd_accounttable_l"
                        ,"t_bd_accounttype"
                        ,"t_bd_accounttype_l"
                        ,"t_bd_account"
                        ,"t_bd_account_l"
                        ,"t_bd_accountasstactitem"
                        ,"t_fcm_checkitem"
                        ,"t_gl_vouchertype"
                        ,"t_gl_vouchertype_l"
                ).map(this::getSqlList).flatMap(List::stream).forEach(line-> DB.execute(FI,line.replace("100000",String.valueOf(OrgUnitServiceHelper.getRootOrgId()))));
            }catch (Exception e){
                requiresNew.markRollback();
                throw e;
            }
        }
    }

    //判断核算体系主表是否存在数据
    private boolean existAccountTable() {
        return QueryServiceHelper.exists("bd_accounttable",new QFilter[0]);
    }

    //根据文件名称获取sql脚本
    private List<String> getSqlList(String tableName){
        List<String> result = new ArrayList<>(100);
        // The path becomes accountinit/<table>_init.sql, so "t_bd_account" loads
        // accountinit/t_bd_account_init.sql from the context class loader, decoded as UTF-8, and
        // each line is kept unchanged.
        try (final InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(String.format("%s/%s_init.sql",DIR,tableName)); BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while((line = bufferedReader.readLine()) != null) result.add(line);
        }catch (IOException ex){
            LOG.error(ex);
            // Wrapped unchecked because getSqlList runs inside a stream map, where a checked
            // exception cannot pass.
            throw new RuntimeException(ex);
        }
        return result;
    }

    //判断凭证类型是否存在数据
    private boolean existVoucherType() {
        return QueryServiceHelper.exists("gl_vouchertype",new QFilter[0]);
    }
}
