/*
 * Runs work for one account in one account table under a distributed lock whose key is built from
 * the table id and account number. assistAddingWithLock builds the key and tries the lock once. If
 * the lock is held, it throws with the holder's lock description when one can be read, and with a
 * generic message otherwise. If the lock is taken, it runs the task and releases the lock
 * afterwards. getWorkingLockInfo reads the current lock and force-clears it once its create time
 * is more than 30 minutes old.
 */
package kd.fi.bd.lock;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.Callable;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 	辅助核算维护项上锁辅助类
 */
public class AssisstAddingLockHelper {
	
	private AssisstAddingLockHelper() {}
	
	private static final Log LOG = LogFactory.getLog(AssisstAddingLockHelper.class);
	
	/** 
	* 根据科目表ID和科目编码生成锁key
	*/
	public static String createLockKey(long accountTableId, String accountNumber) {
		// Both checks throw IllegalArgumentException, so an empty key is never built; the account
		// number comes first in the key, for example table 100 and number "1001" give
		// "fi/bd/assistadding/1001_100".
		Preconditions.checkArgument(accountTableId > 0, "invalid account table id:" + accountTableId);
		Preconditions.checkArgument(StringUtils.isNoneBlank(accountNumber), "invalid account num:" + accountNumber);
	     return  String.format("fi/bd/assistadding/%s_%s", accountNumber, accountTableId);
	}
	
	/* 
	* 加锁后执行任务函数，执行完毕后解锁

	* @lockDesc 锁描述

	* @callable 任务函数

	*/
	public static <R> R assistAddingWithLock(long accountTableId, String accountNumber, String lockDesc, Callable<R> callable) {
		String key = createLockKey(accountTableId, accountNumber);
		try (DLock dLock = DLock.create(key, lockDesc).fastMode()) {
			boolean success = dLock.tryLock();
			if (!success) {
				LOG.info("assist adding had been locked on key: " + key);
				// Another holder owns the key, so its stored description is used as the error
				// message to tell the user who is working on the account.
				Optional<DLockInfo> lockingInfo = getLockInfo(accountTableId, accountNumber);
				if (lockingInfo.isPresent()) {
					throw new KDBizException(lockingInfo.get().getDesc());
				}
				throw new KDBizException("assist adding got lock faild: " + key);
			}
			LOG.info("assist adding got lock success: " + key + ", detail info: " + getWorkingLockInfo(accountTableId, accountNumber).toString());
			try {
				return callable.call();
			}catch (Exception e) {
				LOG.error("failed assist adding on locking account: " + accountNumber + " accountTableId: " + accountTableId, e);
				throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
			}finally {
				// Unlocking in finally releases the key on both normal return and exception,
				// before try-with-resources closes the lock.
				dLock.unlock();
			}
		}
	}
	
	private static Optional<DLockInfo> getLockInfo(long accountTableId, String accountNumber) {
		String key = createLockKey(accountTableId, accountNumber);
		return Optional.ofNullable(DLock.getLockInfo(key));
	}
	
	/**
	 * 	获取锁信息，判断是否超过30分钟，超过则解锁
	 */
	public static Optional<DLockInfo> getWorkingLockInfo(long accountTableId, String accountNumber) {
		Optional<DLockInfo> lockInfo = getLockInfo(accountTableId, accountNumber);
		if(lockInfo.isPresent()) {
			// Example: a lock created at 10:00 expires at 10:30; checked at 10:31, the sum is
			// earlier than now, compareTo is negative, so the key is cleared and empty is
			// returned.
			if(DateUtils.addMinutes(lockInfo.get().getCreateTime(), 30).compareTo(new Date()) < 0){
				forceUnlock(lockInfo.get().getKey());
				return Optional.empty();
			}
			return lockInfo;
		}
		return Optional.empty();
		
	}
	
	public static void forceUnlock(String key) {
		DLock.forceClear(new String[]{ key });
	}
}
