/*
 * Presets accounting-system data and an organization view schema from bundled SQL scripts during
 * an upgrade, only while the accounting-system entity is empty. beforeExecuteSqlWithResult checks
 * for existing rows and calls doInitAccoutingsys. That method runs the t_bd_accountingsys script
 * on the fi route and then the t_org_viewschema script on the sys route, each in its own new
 * transaction. getSqlList loads each script, and each line runs as one statement.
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
 * @Description 预置会计体系
 */
public class AccountingsysInitService implements IUpgradeService {
    //日志对象
    private static final Log LOG = LogFactory.getLog(AccountingsysInitService.class);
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
            // Any existing bd_accountingsys row skips the whole init, view schema included, and
            // still reports success with a skip log.
            if(!existAccountingsys()) //会计体系表无数据时才执行初始化
                doInitAccoutingsys();
            else
                result.setLog("bd_accountingsys is not empty,skip init");
            result.setSuccess(true);
        } catch (Exception e) {
            // Exceptions from the check or from either script group end here as a failed result
            // with the stack trace, and are logged.
            result.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
            result.setSuccess(false);
            LOG.error(e);
        }

        return result;
    }

    //预置会计体系模式
    private void doInitAccoutingsys() {
        try(final TXHandle requiresNew = TX.requiresNew()){
            try{
                //预置会计体系
                Stream.of(
                        "t_bd_accountingsys"
                ).map(this::getSqlList).flatMap(List::stream).forEach(line-> DB.execute(FI,line));
            }catch (Exception e){
                // Rollback is marked before rethrowing so this group's executed statements are
                // undone; the rethrow also keeps the view-schema group from running.
                requiresNew.markRollback();
                throw e;
            }
        }

        // Unlike the accounting-system lines, view-schema lines have their "100000" text replaced
        // by the root organization id before execution.
        try(final TXHandle requiresNew = TX.requiresNew()){
            try{
                //预置组织视图方案
                Stream.of(
                        "t_org_viewschema"
                ).map(this::getSqlList).flatMap(List::stream).forEach(line-> DB.execute(SYS,line.replace("100000",String.valueOf(OrgUnitServiceHelper.getRootOrgId()))));
            }catch (Exception e){
                requiresNew.markRollback();
                throw e;
            }
        }
    }


    //判断会计体系表是否存在数据
    private boolean existAccountingsys() {
        return QueryServiceHelper.exists("bd_accountingsys",new QFilter[0]);
    }

    //根据文件名称获取sql脚本
    private List<String> getSqlList(String tableName){
        List<String> result = new ArrayList<>(100);
        // The path becomes accountinit/<table>_init.sql, read as UTF-8 from the context class
        // loader; the IOException is wrapped unchecked because this runs inside a stream map.
        try (final InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(String.format("%s/%s_init.sql",DIR,tableName)); BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while((line = bufferedReader.readLine()) != null) result.add(line);
        }catch (IOException ex){
            LOG.error(ex);
            throw new RuntimeException(ex);
        }
        return result;
    }


}
