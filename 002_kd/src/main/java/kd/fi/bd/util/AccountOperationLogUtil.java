/*
 * Keeps one in-memory operation log per request id and writes it to the database when persistLog
 * is called. Callers start a log with initRawOperationLog, add entries or change it through
 * setOperationLog, and record outcomes with updateFailedEntry; persistLog then removes the log
 * from the map and saves it. The log is looked up by the current RequestContext request id, so
 * threads sharing that id work on the same log, and every change synchronizes on the log object.
 * The saved success value depends on both the FAILED_LOGS mark and each entry's success flag.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.consts.AccountOperationType;
import kd.fi.bd.consts.OperationLog;
import kd.fi.bd.consts.OperationLogEntry;

/**
 * 科目操作日志工具：一次请求（界面操作及其后台任务共用同一请求号）持有一份操作日志，
 * 先由 initRawOperationLog 建立，操作过程中补充内容和执行结果，最后由 persistLog 保存到 bd_account_oplog。
 */
public class AccountOperationLogUtil {

    private static final Log LOG = LogFactory.getLog(AccountOperationLogUtil.class);

    /**
     * 日志文本的最大长度，超出部分截断
     */
    private static final int MAX_LOG_LENGTH = 2000;

    /**
     * request id -> 当前操作日志
     */
    private static final Map<String, OperationLog> LOGS = new ConcurrentHashMap<>(8);

    /**
     * 已判定为整体失败的操作日志
     */
    private static final Set<OperationLog> FAILED_LOGS = Collections.newSetFromMap(Collections.synchronizedMap(new IdentityHashMap<>()));

    private AccountOperationLogUtil() {
    }

    /**
     * 开始当前请求的一份新操作日志，替换尚未保存的旧日志
     */
    public static void initRawOperationLog(long orgId, AccountOperationType operationType, long accountTableId, Set<Long> accountIds) {
        // The operator is the current user at the moment the log starts.
        OperationLog operationLog = new OperationLog(orgId, operationType, accountTableId, accountIds, ContextUtil.getUserId());
        // A log still held under this request id is dropped without being saved, and its failure
        // mark is removed so the identity set does not keep holding it.
        OperationLog old = LOGS.put(currentKey(), operationLog);
        if (old != null) {
            FAILED_LOGS.remove(old);
        }
    }

    /**
     * 修改当前请求的操作日志；没有日志时不做任何事
     */
    public static void setOperationLog(Consumer<OperationLog> modifier) {
        OperationLog operationLog = LOGS.get(currentKey());
        if (operationLog != null) {
            // Locking the log itself keeps concurrent modifiers and save from seeing a change that
            // is only partly applied.
            synchronized (operationLog) {
                modifier.accept(operationLog);
            }
        }
    }

    public static void addLogEntryRow(OperationLogEntry entry) {
        if (entry != null) {
            // A null entry is ignored; otherwise the row is appended only if this request has a
            // log.
            setOperationLog(operationLog -> operationLog.getEntryEntity().add(entry));
        }
    }

    public static void addLogEntryRow(List<OperationLogEntry> entries) {
        if (entries != null && !entries.isEmpty()) {
            setOperationLog(operationLog -> operationLog.getEntryEntity().addAll(entries));
        }
    }

    /**
     * 按操作结果登记每个科目的成败：出错的科目记为失败并带上错误信息，其余日志科目记为成功。
     * 已有分录的科目只更新其结果。
     */
    public static void updateFailedEntry(OperationResult result) {
        if (result == null) {
            return;
        }
        // Errors are grouped by primary key. Messages whose key is missing or not numeric go under
        // 0, which is treated below as a general failure of the operation.
        Map<Long, List<String>> errors = new HashMap<>(8);
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        if (infos != null) {
            for (IOperateInfo info : infos) {
                // Example: the string key "1001" becomes 1001, while "abc" becomes null and is
                // filed under 0.
                Long pk = toLong(info.getPkValue());
                errors.computeIfAbsent(pk == null ? 0L : pk, k -> new ArrayList<>(2)).add(info.getMessage());
            }
        }
        setOperationLog(operationLog -> {
            Map<Long, OperationLogEntry> existing = new HashMap<>(8);
            for (OperationLogEntry entry : operationLog.getEntryEntity()) {
                // putIfAbsent keeps the first entry when an account appears more than once.
                existing.putIfAbsent(entry.getAccountId(), entry);
            }
            boolean anyFailed = false;
            // Only accounts in the log's account id set are visited, so errors keyed to any other
            // nonzero id are not recorded.
            for (Long accountId : operationLog.getAccountIds()) {
                List<String> messages = errors.get(accountId);
                OperationLogEntry entry = existing.get(accountId);
                if (entry == null) {
                    // A new entry starts as successful when its account has no error messages.
                    entry = new OperationLogEntry(operationLog.getOrgId(), accountId, operationLog.getOperationType(), messages == null);
                    operationLog.getEntryEntity().add(entry);
                }
                if (messages != null) {
                    entry.setSuccess(Boolean.FALSE);
                    // Null messages are dropped and the rest are joined by newlines. Example: the
                    // messages a, null and b become a and b on two lines.
                    entry.setLog(messages.stream().filter(Objects::nonNull).collect(Collectors.joining("\n")));
                    anyFailed = true;
                }
            }
            // General errors replace the log text and mark the whole log failed, even when every
            // account succeeded.
            List<String> general = errors.get(0L);
            if (general != null) {
                anyFailed = true;
                operationLog.setLog(general.stream().filter(Objects::nonNull).collect(Collectors.joining("\n")));
            } else if (anyFailed || !result.isSuccess()) {
                operationLog.setLog(BDUtil.buildOperationResultFailedMsg(result, Boolean.FALSE));
            }
            if (anyFailed) {
                // A result that is unsuccessful but has no error infos changes the text without
                // marking the log failed.
                FAILED_LOGS.add(operationLog);
            }
        });
    }

    /**
     * 保存当前请求的操作日志
     */
    public static void persistLog() {
        // The log is removed before it is saved, so a second persistLog in the same request finds
        // nothing and saves nothing.
        OperationLog operationLog = LOGS.remove(currentKey());
        if (operationLog != null) {
            save(operationLog);
        }
    }

    /**
     * 以给定日志文本保存当前请求的操作日志；文本为空时保留原文本
     */
    public static void persistLog(String log) {
        OperationLog operationLog = LOGS.remove(currentKey());
        if (operationLog == null) {
            return;
        }
        // Null or empty text keeps the log's current text.
        if (log != null && !log.isEmpty()) {
            operationLog.setLog(log);
        }
        save(operationLog);
    }

    private static void save(OperationLog operationLog) {
        try {
            DynamicObject logDyn;
            // The row is built under the log's lock so concurrent setOperationLog calls cannot
            // change it midway; the database save runs outside the lock.
            synchronized (operationLog) {
                logDyn = toDynamicObject(operationLog);
            }
            SaveServiceHelper.save(new DynamicObject[]{logDyn});
        } catch (Exception e) {
            // 操作日志保存失败不影响业务操作
            LOG.error("account operation log persist failed: " + e.getMessage(), e);
        }
    }

    private static DynamicObject toDynamicObject(OperationLog operationLog) {
        DynamicObject logDyn = BusinessDataServiceHelper.newDynamicObject(OperationLog.ENTITY);
        logDyn.set("orgid", operationLog.getOrgId());
        // Enums are stored by name, and a null type stays null.
        logDyn.set("operationtype", operationLog.getOperationType() == null ? null : operationLog.getOperationType().name());
        logDyn.set("accounttableid", operationLog.getAccountTableId());
        logDyn.set("operatorid", operationLog.getOperatorId());
        logDyn.set("optime", operationLog.getOpTime());
        logDyn.set("accountids", joinIds(operationLog.getAccountIds()));
        logDyn.set("orgids", joinIds(operationLog.getOrgIds()));
        logDyn.set("oldaccounts", describeAccounts(operationLog.getOldAccounts()));
        logDyn.set("newaccounts", describeAccounts(operationLog.getNewAccounts()));
        // remove both reads and clears the failure mark, so the identity set does not hold saved
        // logs. The log counts as successful only if it was not marked failed and no entry has
        // success FALSE; an entry whose success is null counts as successful.
        boolean success = !FAILED_LOGS.remove(operationLog)
                && operationLog.getEntryEntity().stream().allMatch(x -> !Boolean.FALSE.equals(x.getSuccess()));
        logDyn.set("success", success);
        // Texts longer than 2000 characters keep only their first 2000.
        logDyn.set("log", cut(operationLog.getLog()));
        DynamicObjectCollection entries = logDyn.getDynamicObjectCollection("entryentity");
        for (OperationLogEntry entry : operationLog.getEntryEntity()) {
            DynamicObject row = entries.addNew();
            row.set("eorgid", entry.getOrgId());
            row.set("accountid", entry.getAccountId());
            row.set("eoperationtype", entry.getOperationType() == null ? null : entry.getOperationType().name());
            // A null success is saved as true.
            row.set("esuccess", !Boolean.FALSE.equals(entry.getSuccess()));
            row.set("number", entry.getNumber());
            row.set("accountname", entry.getAccountName());
            row.set("elog", cut(entry.getLog()));
        }
        return logDyn;
    }

    private static String describeAccounts(List<DynamicObject> accounts) {
        if (accounts == null || accounts.isEmpty()) {
            // A null or empty list is stored as an empty string, not null.
            return "";
        }
        // Example: an account with pk 10, number 1001 and name Cash becomes "10 1001 Cash", one
        // line per account.
        return accounts.stream().filter(Objects::nonNull)
                .map(x -> String.format("%s %s %s", x.getPkValue(), x.getString("number"), x.getString("name")))
                .collect(Collectors.joining("\n"));
    }

    private static String joinIds(Collection<Long> ids) {
        if (ids == null) {
            return "";
        }
        // Example: the ids 1, 2 and 3 become "1,2,3", in the collection's iteration order.
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    private static String cut(String text) {
        if (text == null || text.length() <= MAX_LOG_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_LOG_LENGTH);
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        // Numbers are converted with longValue, so a fractional key loses its fraction.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.valueOf(value.toString());
        } catch (NumberFormatException e) {
            // An unparseable key yields null, which updateFailedEntry files under 0.
            return null;
        }
    }

    private static String currentKey() {
        RequestContext context = RequestContext.getOrCreate();
        String requestId = context.getRequestId();
        // Every call without a request id maps to the same empty-string key, so all such calls
        // share one log.
        return requestId == null ? "" : requestId;
    }
}
