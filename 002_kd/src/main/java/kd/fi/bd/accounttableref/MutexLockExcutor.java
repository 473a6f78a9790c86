/*
 * Runs a business handler while holding an exclusive data lock on one record, keyed by the record
 * id, entity id and operation key in the "default_netctrl" group. If the lock is held elsewhere,
 * it builds a message naming the holder and the client they use, then throws. Otherwise the
 * handler runs in a new transaction that is rolled back on any exception, and the lock is released
 * afterwards either way.
 */
package kd.fi.bd.accounttableref;

import java.io.IOException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 互斥锁保证
 */
public class MutexLockExcutor {
    /**
     * 带上互斥锁，并允许方法执行完后抛异常
     *
     * @param entityId 实体id
     * @param pkId     单据id
     * @param opKey    操作标识
     * @param handler  业务方法
     * @param <T>      方法返回值类型
     * @return 方法返回
     */
    public static <T> T requireLock(String entityId, Object pkId, String opKey, ILockHandler<T> handler) {
        // The try-with-resources closes the mutex object on every exit; an IOException raised in
        // this block is turned into a KDException with code MUTEX_REQUIRE_ERROR at the bottom.
        try (DataMutex dataMutex = DataMutex.create()) {
            boolean require = dataMutex.require(pkId.toString(), "default_netctrl", entityId, opKey);
            if (!require) {
                // On a failed acquire the current holder's details are read, so the message can
                // name who holds the lock instead of a generic text.
                Map<String, String> lockInfo = dataMutex.getLockInfo(pkId.toString(), "default_netctrl", entityId);
                StringBuilder sb = new StringBuilder();
                if (lockInfo != null) {
                    // The lock info must carry a numeric "userid" here, since Long.valueOf fails
                    // on a missing or non-numeric value.
                    Long userid = Long.valueOf(lockInfo.get("userid"));
                    String client = lockInfo.get("client");
                    DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userid, "bos_user");
                    if (null != userObj) {
                        sb.append(userObj.getString("name"));
                    }
                    // A blank client falls back to the generic "editing this record" text, which
                    // is the same text batch and MQ clients get.
                    if (StringUtils.isNotBlank(client)) {
                        sb.append(getClientDescription(client));
                    } else {
                        sb.append(ResManager.loadKDString("正在编辑该记录", "MutexLockExcutor_0", "fi-bd-common"));
                    }
                    sb.append(ResManager.loadKDString("，请稍后再试或联系系统管理员。", "MutexLockExcutor_1", "fi-bd-common"));
                } else {
                    // Used when no holder info is returned, so the message has no user name.
                    sb.append(ResManager.loadKDString("该对象被锁定，请稍后再试，或联系系统管理员。", "MutexLockExcutor_2", "fi-bd-common"));
                }
                throw new KDBizException(sb.toString());
            }
            // requiresNew gives the handler its own transaction, separate from any transaction the
            // caller already has open.
            try (TXHandle ignored = TX.requiresNew()) {
                try {
                    return handler.handle();
                } catch (Exception e) {
                    // Any exception marks only this new transaction for rollback and is then
                    // rethrown unchanged.
                    ignored.markRollback();
                    throw e;
                } finally {
                    // Release runs in finally, so the lock is freed both after a normal return and
                    // after an exception.
                    dataMutex.release(pkId.toString(), entityId, opKey);
                }
            }
        } catch (IOException e) {
            ErrorCode errorCode = new ErrorCode("MUTEX_REQUIRE_ERROR", ResManager
                    .loadKDString("申请互斥锁出错，请联系开发排查。", "MutexLockExcutor_3", "fi-bd-common"));
            throw new KDException(e, errorCode);
        }
    }

    /**
     * 获取客户端描述
     *
     * @param clientType 客户端类型
     * @return 客户端描述
     */
    private static String getClientDescription(String clientType) {
        // Both "web" and any unrecognised client type give the PC-side message; only "mobile"
        // gives the mobile one.
        if ("web".equals(clientType)) {
            return ResManager.loadKDString("正在PC端编辑该记录", "MutexLockExcutor_4", "fi-bd-common");
        } else if ("mobile".equals(clientType)) {
            return ResManager.loadKDString("正在移动端编辑该记录", "MutexLockExcutor_5", "fi-bd-common");
        } else if ("batch".equals(clientType) || "MQ".equals(clientType)) {
            return ResManager.loadKDString("正在编辑该记录", "MutexLockExcutor_0", "fi-bd-common");
        } else {
            return ResManager.loadKDString("正在PC端编辑该记录", "MutexLockExcutor_4", "fi-bd-common");
        }
    }
}
