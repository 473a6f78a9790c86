/*
 * Forwards account table mapping calls to business services named in a system property. Each
 * public method passes a method name and its arguments to invoke. invoke reads the configured
 * services on every call and calls each one in order through DispatchServiceHelper. It stops at
 * the first failure and keeps that failure either as messages or as an exception.
 * excuteServiceTask runs the same kind of call on a shared thread pool and only logs the outcome.
 */
package kd.fi.bd.accounttableref;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.bd.service.balance.AppHelper;

/**
 * 调用各业务应用的科目引用替换服务（启用/反启用及其校验、异步任务、余额结转）。
 * 参与的服务由系统参数 fi.bd.accounttableref.services 配置，格式为 云.应用.服务，多个用逗号分隔；
 * 服务方法返回失败提示列表，为空表示成功。
 */
public class AccountTableRefServiceExcutor {

    private static final Log LOGGER = LogFactory.getLog(AccountTableRefServiceExcutor.class);

    private static final String SERVICES_KEY = "fi.bd.accounttableref.services";

    /**
     * 总账按科目表版本化切换账簿版本
     */
    private static final String DEFAULT_SERVICES = "fi.gl.AccountTableRefService";

    /**
     * Shared by all excuteServiceTask calls, so those tasks can run while the caller goes on.
     */
    private static final ThreadPool TASK_POOL = ThreadPools.newCachedThreadPool(AccountTableRefServiceExcutor.class.getName(), 0, 5);

    /**
     * The single instance keeps no per-call state; invoke builds a new result for each call.
     */
    private static final AccountTableRefServiceExcutor INSTANCE = new AccountTableRefServiceExcutor();

    private AccountTableRefServiceExcutor() {
    }

    public static AccountTableRefServiceExcutor getInstance() {
        return INSTANCE;
    }

    /**
     * 执行结果：服务抛出的异常，或服务返回的执行结果
     */
    public static class ServiceExcuteResult {

        /**
         * Set only by invoke, and left null when every service returns normally.
         */
        private Exception exception;

        /**
         * Created with each result, so getCommonResult never returns null.
         */
        private final ExcuteCommonResult commonResult = new ExcuteCommonResult();

        public Exception getException() {
            return exception;
        }

        public ExcuteCommonResult getCommonResult() {
            return commonResult;
        }
    }

    public ServiceExcuteResult excuteEnableCheckService(SingleOrgExcuteParam param) {
        // The org, date and mapping are passed in this order to every service; the disable methods
        // also add the table-changed flag.
        return invoke("enableCheck", param.getOrgId(), param.getExcuteDate(), param.getAccountTableRef());
    }

    public ServiceExcuteResult excuteEnableService(SingleOrgExcuteParam param) {
        return invoke("enable", param.getOrgId(), param.getExcuteDate(), param.getAccountTableRef());
    }

    public ServiceExcuteResult excuteDisableCheckService(SingleOrgExcuteParam param, boolean isAccountTableChanged) {
        return invoke("disableCheck", param.getOrgId(), param.getExcuteDate(), param.getAccountTableRef(), isAccountTableChanged);
    }

    public ServiceExcuteResult excuteDisableService(SingleOrgExcuteParam param, boolean isAccountTableChanged) {
        return invoke("disable", param.getOrgId(), param.getExcuteDate(), param.getAccountTableRef(), isAccountTableChanged);
    }

    /**
     * 异步触发各应用的后续任务（opType：enable/disable），不等待结果，失败只记日志
     */
    public void excuteServiceTask(long orgId, Date date, AccountTableRef accountTableRef, String opType) {
        // The future is not kept, so the caller returns before the services run and never sees the
        // result.
        TASK_POOL.submit(() -> {
            ServiceExcuteResult result = invoke("excuteTask", orgId, date, accountTableRef, opType);
            // The exception is checked first, because a thrown service leaves the success flag
            // true.
            if (!Objects.isNull(result.getException())) {
                LOGGER.error(result.getException().getMessage(), result.getException());
            } else if (!result.getCommonResult().isSuccess()) {
                LOGGER.error(String.join("\n", result.getCommonResult().getMsgs()));
            }
            return result;
        });
    }

    public ServiceExcuteResult excuteBalTransService(long orgId, Date date, AccountTableRef accountTableRef) {
        return invoke("balTrans", orgId, date, accountTableRef);
    }

    /**
     * 非事务的科目引用替换（科目版本化保存、删除后调用，opType：enable/disable）
     */
    public ServiceExcuteResult excuteNonTxService(long orgId, Date date, AccountTableRef accountTableRef, String opType) {
        return invoke("excuteNonTx", orgId, date, accountTableRef, opType);
    }

    /**
     * Calls the method on every configured service in order and stops at the first one that
     * reports failures or throws.
     */
    private ServiceExcuteResult invoke(String methodName, Object... params) {
        ServiceExcuteResult result = new ServiceExcuteResult();
        // Starts as successful, so an empty service list, or services that all return nothing,
        // count as success.
        result.getCommonResult().setSuccess(true);
        for (String[] service : getServices()) {
            try {
                // The three parts are the cloud, app and service segments from getServices.
                Object msgs = DispatchServiceHelper.invokeBizService(service[0], service[1], service[2], methodName, params);
                // Only a non-empty collection counts as failure; null or any other return value
                // counts as success.
                if (msgs instanceof Collection && !((Collection<?>) msgs).isEmpty()) {
                    List<String> failedMsgs = new ArrayList<>(((Collection<?>) msgs).size());
                    ((Collection<?>) msgs).forEach(x -> failedMsgs.add(String.valueOf(x)));
                    result.getCommonResult().setSuccess(false);
                    result.getCommonResult().addMsgs(failedMsgs);
                    break;
                }
            } catch (Exception e) {
                LOGGER.error(String.format("account table ref service %s.%s failed", service[2], methodName), e);
                // The success flag is not cleared here, so callers must check getException on its
                // own.
                result.exception = e;
                break;
            }
        }
        return result;
    }

    private static List<String[]> getServices() {
        List<String[]> services = new ArrayList<>(2);
        // Read on every call, so a changed property takes effect on the next invoke; when it is
        // unset, only the default service runs.
        for (String service : AppHelper.getSystemProperty(SERVICES_KEY, DEFAULT_SERVICES).split(",")) {
            // " fi.gl.AccountTableRefService " gives ["fi", "gl", "AccountTableRefService"]; an
            // entry with a different number of dots, or with a blank last part, is dropped.
            String[] parts = service.trim().split("\\.");
            if (parts.length == 3 && StringUtils.isNotBlank(parts[2])) {
                services.add(parts);
            }
        }
        return services;
    }
}
