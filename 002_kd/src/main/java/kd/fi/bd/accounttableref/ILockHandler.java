package kd.fi.bd.accounttableref;

/**
 * 加锁后执行的业务方法
 *
 * @param <T> 方法返回值类型
 */
@FunctionalInterface
public interface ILockHandler<T> {

    /**
     * Declares no checked exception, because the lock executors rethrow whatever it throws.
     */
    T handle();
}
