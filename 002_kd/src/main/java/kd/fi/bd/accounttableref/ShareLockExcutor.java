/*
 * Runs a business handler under a shared lock for one organisation and account table pair. The
 * handler runs inside the current transaction, or a new one if none is open. It is rolled back on
 * exception, and the lock is released afterwards.
 */
package kd.fi.bd.accounttableref;

import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.lock.IShareLock;

/**
 * 共享锁保证
 */
public class ShareLockExcutor {
    public static <T> T requireLock(long orgId,long accountTableId,ILockHandler<T> handler){
        IShareLock iShareLock = IShareLock.create();
        // When the lock is not obtained, the handler is skipped and the method returns null, so
        // callers cannot tell this case from a handler that returned null.
        if (iShareLock.requireLock(getLockKey(orgId,accountTableId),false,30L)) {
            // TX.required joins a transaction already open on this thread rather than starting a
            // separate one.
            try (TXHandle ignored = TX.required()) {
                try {
                    return handler.handle();
                } catch (Exception e) {
                    ignored.markRollback();
                    throw e;
                } finally {
                    iShareLock.release();
                }
            }
        }
        return null;
    }


    public static <T> T requireLock(SingleOrgExcuteParam excuteParam,ILockHandler<T> handler){
        if (Objects.isNull(excuteParam)) return null;
        long orgId = excuteParam.getOrgId();
        // With no account table reference object the id defaults to 0, so the lock key becomes,
        // for org 100, "AccountChange-100-0".
        long accountTableId = Objects.isNull(excuteParam.getAccountTableRefDO()) ? 0 : excuteParam.getAccountTableRefDO().getLong("oldacttable_id");
        return requireLock(orgId,accountTableId, handler);
    }


    /**
     * 批量的执行中有修改科目表的也加锁
     */
    private static String getLockKey(long orgId,long accountTableId){
        // Builds keys like "AccountChange-100-200" for org 100 and table 200, so operations on the
        // same pair share one lock.
        return StringUtils.join(new Object[]{"AccountChange", orgId, accountTableId}, "-");
    }

}
