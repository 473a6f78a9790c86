/*
 * Future returned before a task leaves its category queue. setSrcFuture is called once the pool
 * accepts the task, and it wakes any threads blocked in get. Until then, cancel, isCancelled and
 * isDone answer from a local flag; afterwards they delegate to the pool's Future.
 */
package kd.fi.bd.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.fi.bd.tasks.IDataWorkTask;

/**
 * 提交到可配置线程服务的任务凭据：任务先在类别队列中排队，由调度器交给工作线程池后，
 * 才通过 setSrcFuture 得到线程池的 Future；在此之前 get() 会等待。
 */
public class IDataFutureWrapper<T> implements Future<T> {

    protected final ThreadCategoryEnum category;
    /** 交给工作线程池执行的任务 */
    protected final Callable<T> srcWorkTask;
    /** 工作线程池返回的 Future，任务出队后才被设置 */
    protected volatile Future<T> srcFuture;
    protected volatile boolean cancelled;

    public IDataFutureWrapper(ThreadCategoryEnum category, AbstractConfigurableThreadService.RunnableWorkTaskWrapper srcWorkTask) {
        this.category = category;
        this.srcWorkTask = (Callable<T>) srcWorkTask;
    }

    public synchronized void setSrcFuture(Future srcFuture) {
        this.srcFuture = srcFuture;
        // notifyAll under this object's lock wakes every waiting get, timed or untimed.
        this.notifyAll();
    }

    /**
     * 尚未出队的任务只打上取消标识：出队后任务仍会经过线程池（计数器保持一致），但不再执行任务内容
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        Future<T> future = srcFuture;
        if (future != null)
            return future.cancel(mayInterruptIfRunning);
        cancelled = true;
        if (srcWorkTask instanceof IDataWorkTask)
            ((IDataWorkTask) srcWorkTask).cancel(false);
        return true;
    }

    @Override
    public boolean isCancelled() {
        Future<T> future = srcFuture;
        // Once the pool future exists, a cancel flag set while the task was queued still counts as
        // cancelled.
        return future != null ? future.isCancelled() || cancelled : cancelled;
    }

    @Override
    public boolean isDone() {
        Future<T> future = srcFuture;
        // A task still in the queue counts as done only if it was cancelled while waiting.
        return future != null ? future.isDone() : cancelled;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        synchronized (this) {
            // The loop guards against spurious wakeups. A task cancelled while queued keeps this
            // wait blocked until setSrcFuture is called, and an interrupt throws
            // InterruptedException.
            while (srcFuture == null)
                this.wait();
        }
        return srcFuture.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // One deadline covers both the queue wait and the pool wait. Example: with a timeout of 5
        // s and 2 s spent queued, about 3 s remain for srcFuture.get.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (this) {
            long remaining;
            while (srcFuture == null) {
                if ((remaining = deadline - System.nanoTime()) <= 0)
                    throw new TimeoutException("Task is still waiting in queue of category " + category);
                TimeUnit.NANOSECONDS.timedWait(this, remaining);
            }
        }
        // Math.max keeps the remaining wait from going negative when the deadline passes just
        // after the task leaves the queue; a zero wait on an unfinished future times out.
        return srcFuture.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
    }

    @Override
    public String toString() {
        return "IDataFutureWrapper{" +
                "category=" + category +
                ", srcWorkTask=" + srcWorkTask +
                ", cancelled=" + cancelled +
                ", srcFuture=" + srcFuture +
                '}';
    }
}
