/*
 * Runs caller tasks on a worker pool while capping how many run at once, per category and in
 * total. submit and execute wrap each task with a status listener. Under that category's lock,
 * they append it to a per-category FIFO queue, waiting while the queue is at its size limit. A
 * JobDispatcher on the daemon pool then moves tasks from flagged queues into the worker pool, up
 * to each category's thread limit and the total limit. Shared atomic counters track waiting,
 * handed-off and running tasks, and threads block on those counters' monitors or on per-category
 * conditions until the listener callbacks or the dispatcher wake them.
 */
package kd.fi.bd.threads;

import java.io.Serializable;
import java.util.BitSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.bd.tasks.ITaskStatusChangeListener;
import kd.fi.bd.tasks.common.AbstractBaseWorkTask;

/**
 * 抽象可配置多线程池服务
 */
public abstract class AbstractConfigurableThreadService implements IConfigurableThreadService {

    /**
     * Created from getLogSupplier as the last step of the constructor, so it is still null while
     * the factory builds the two pools.
     */
    protected final Log logger;

    /**
     * Used as the dispatcher's group id and inside pool names, e.g. service "svc" gives the worker
     * pool name "Worker Pool - svc".
     */
    protected String serviceName;

    //守护进程使用的线程池
    protected ThreadPool daemonPool;

    //业务处理的任务使用的线程池
    protected ThreadPool workerPool;

    //对每个业务增加任务调度时的排队队列
    protected ConcurrentLinkedDeque<IDataFutureWrapper>[] waitingTaskQueue;
    /**
     * One lock per category index: submitEx checks the limit and appends while holding it, and
     * processChannel drains while holding it, so no drain falls between a submitter's check and
     * its append.
     */
    protected ReentrantLock[] taskQueueLocks;
    /**
     * Built from the matching lock; submitters await on it while their category's queue is full,
     * and processChannel signals one waiter after moving at least one task to the worker pool.
     */
    protected Condition[] taskQueueConditions;

    //默认任务等待提交进线程池的等待时间（毫秒数）
    protected long Default_WaitTimeOut = 2 * 60 * 1000l;
    //默认的循环等待时间（毫秒数）
    protected long Default_WaitTime = 100l;
    //守护进程的默认循环等待时间（毫秒数）
    protected long Daemon_Default_WaitTime = 10 * 1000l;
    //最大后台线程数量（默认1即可）
    protected int MaxDaemonThread = 1;
    //后台进程空闲超时（自动回收）
    protected long Default_IdleTimeOut = 10 * 60 * 1000l;

    //数据服务是否启用/有效 Flag
    protected final AtomicBoolean serviceActiveFlag;

    //正在执行的DaemonThread（Job）的数量
    protected final AtomicInteger runningDaemonThreadCnt;

    //针对各种业务类型的任务，在当前ThreadService中启动的`任务实例`执行数量（执行中的线程数）
    protected AtomicInteger[] runningThreadCnt;

    //针对各种业务类型的任务，在当前ThreadService中`等待执行`的任务数量
    protected AtomicInteger[] waitingQueueCnt;

    //线程池的总运行数量
    protected final AtomicInteger totalRunningThreadCnt;
    //线程池的总等待任务数量
    protected final AtomicInteger totalWaitingQueueCnt;
    //线程池的已提交任务数量
    protected final AtomicInteger totalSubmittedThreadCnt;
    //线程池的最大运行线程数量
    protected volatile int totalMaxThreadCnt;
    //线程池的最大队列数量
    protected volatile int totalMaxDaemonQueueSize;

    //修改销毁标志flag，修改各ThreadCnt的参数时，都要调用该locker
    protected final BitSet threadPoolLockFlag;
    //new Put bit flag
    protected final BitSet threadPoolNewPutFlag;
    //外部指定线程池的创建方式
    protected Function<ThreadPoolInitInfo, ThreadPool> threadPoolFactory;

    /**
     * 保存不同业务类型的状态配置
     */
    protected final ThreadCategoryConfig[] threadCategoryConfigs;

    /**
     * One listener shared by every wrapper this service creates; it routes start and completion
     * events to _beforeTaskStart and _afterTaskCompleted, which keep the counters moving.
     */
    protected InnerTaskStatusChangeListener _taskStatusChangeListener;

    /**
     * Non-static so its callbacks reach this instance's counters and the overridable hooks.
     */
    protected class InnerTaskStatusChangeListener implements ITaskStatusChangeListener {

        @Override
        public void beforeTaskStart(ThreadCategoryEnum category, Object groupId, Object taskId, Callable srcWorkTask) {
            _beforeTaskStart(category, groupId, taskId, srcWorkTask);
        }

        @Override
        public void afterTaskCompleted(ThreadCategoryEnum category, Object groupId, Object taskId, Callable srcWorkTask, Object taskResult, boolean withError) {
            _afterTaskCompleted(category, groupId, taskId, srcWorkTask, taskResult, withError);
        }
    }

    /**
     * Builds per-category state for every ThreadCategoryEnum constant, then derives the global
     * limits, activates the service, creates both pools through the factory and finally obtains
     * the logger. Without an explicit total, the thread limit is the sum of category limits:
     * categories allowing 4 and 6 threads give 10. The queue total is always the sum of the
     * category queue sizes.
     */
    protected AbstractConfigurableThreadService(String serviceName, Integer totalMaxThreadCnt, Function<ThreadPoolInitInfo, ThreadPool> threadPoolFactory) {
        int poolCnt = ThreadCategoryEnum.values().length;
        this.serviceName = serviceName;
        this.totalWaitingQueueCnt = new AtomicInteger(0);
        this.runningDaemonThreadCnt = new AtomicInteger(0);
        this.totalSubmittedThreadCnt = new AtomicInteger(0);
        this._taskStatusChangeListener = new InnerTaskStatusChangeListener();

        this.waitingTaskQueue = new ConcurrentLinkedDeque[poolCnt];
        this.threadCategoryConfigs = new ThreadCategoryConfig[poolCnt];
        this.threadPoolFactory = threadPoolFactory;

        this.runningThreadCnt = new AtomicInteger[poolCnt];
        this.waitingQueueCnt = new AtomicInteger[poolCnt];
        this.taskQueueLocks = new ReentrantLock[poolCnt];
        this.taskQueueConditions = new Condition[poolCnt];

        this.totalRunningThreadCnt = new AtomicInteger(0);
        this.threadPoolLockFlag = new BitSet(poolCnt);
        this.threadPoolNewPutFlag = new BitSet(poolCnt);

        int thread_cnt = 0;
        int queue_Cnt = 0;
        int i = 0;
        for (ThreadCategoryEnum category : ThreadCategoryEnum.values()) {
            // Configs are stored at each category's register index, while the counters, queues and
            // locks below use the loop position i.
            this.threadCategoryConfigs[category.getRegisterIndex()] = new ThreadCategoryConfig(category).reloadThreadCategoryConfig();
            thread_cnt += this.threadCategoryConfigs[category.getRegisterIndex()].getMaxThreadCnt();
            queue_Cnt += this.threadCategoryConfigs[category.getRegisterIndex()].getMaxWaitingQueueSize();
            this.runningThreadCnt[i] = new AtomicInteger(0);
            this.waitingQueueCnt[i] = new AtomicInteger(0);
            this.waitingTaskQueue[i] = new ConcurrentLinkedDeque();
            this.taskQueueLocks[i] = new ReentrantLock();
            // The condition comes from the same lock that waitFor and processChannel acquire,
            // since awaiting or signalling requires holding that lock.
            this.taskQueueConditions[i] = this.taskQueueLocks[i].newCondition();
            i++;
        }
        this.totalMaxThreadCnt = totalMaxThreadCnt == null ? thread_cnt : totalMaxThreadCnt;
        this.totalMaxDaemonQueueSize = queue_Cnt;
        this.serviceActiveFlag = new AtomicBoolean(true);

        // The daemon and worker infos differ by pool name, which the default factory joins with
        // the service name.
        this.daemonPool = threadPoolFactory.apply(ThreadPoolInitInfo.daemonPoolInfo(serviceName ,"Daemon Pool - " + serviceName));
        this.workerPool = threadPoolFactory.apply(ThreadPoolInitInfo.workerPoolInfo(serviceName ,"Worker Pool - " + serviceName));

        // getLogSupplier runs while this constructor executes, before subclass field initialisers,
        // so an override should not depend on subclass instance fields; a null supplier aborts
        // construction after the pools were already created.
        if (this.getLogSupplier() == null)
            throw new IllegalArgumentException("Logger Supplier cannot be null!");
        this.logger = this.getLogSupplier().get();
    }

    /**
     * Must return a non-null supplier; its value becomes logger.
     */
    protected abstract Supplier<Log> getLogSupplier();

    /**
     * Passes a null total so the thread limit becomes the sum of the category limits.
     */
    protected AbstractConfigurableThreadService(String serviceName, Function<ThreadPoolInitInfo, ThreadPool> threadPoolFactory) {
        this(serviceName, null, threadPoolFactory);
    }

    protected AbstractConfigurableThreadService(String serviceName, Integer totalMaxThreadCnt) {
        // Both pools come from ThreadPools.newCachedThreadPool, named serviceName|poolName.
        this(serviceName, totalMaxThreadCnt, (poolInitInfo) -> ThreadPools.newCachedThreadPool(poolInitInfo.getFullPoolName(), 1, 1000));
    }

    /**
     * Starts another JobDispatcher on the daemon pool only while fewer than maxCnt are counted.
     * The count goes up here before the task runs and goes down at the end of
     * JobDispatcher.doTaskJob, which lets close wait for it to reach zero.
     */
    protected void startJobDispatcher(int maxCnt) {
        synchronized (this.runningDaemonThreadCnt) { // lock，防止启动多余的Job调度器，最终超过maxCnt，但该影响无法消除，无碍大局
            // incrementAndGet also numbers the dispatcher, e.g. the first one started is named
            // JobDispatcher-1.
            if (this.runningDaemonThreadCnt.get() < maxCnt)
                this.daemonPool.execute(new JobDispatcher(this.serviceName, "JobDispatcher-" + this.runningDaemonThreadCnt.incrementAndGet()));
        }
    }

    //提交给线程池之前，等待返回结果
    protected <T> Future<T> submitEx(ThreadCategoryEnum category, RunnableWorkTaskWrapper workTask, RequestContext requestContext, long waitTimeout) {
        // The timeout here is in milliseconds; a negative value makes waitFor wait without limit
        // for queue room.
        return this.submitEx(category, workTask, requestContext, waitTimeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public <T> Future<T> submit(ThreadCategoryEnum category, Callable<T> workTask, RequestContext requestContext, long waitTimeout, TimeUnit unit) {
        // A null unit falls back to milliseconds. The returned Future is the queue entry itself,
        // or null if the wait for room was interrupted.
        return this.submitEx(category, RunnableWorkTaskWrapper.callable(category, workTask, this._taskStatusChangeListener), requestContext, waitTimeout, unit == null ? TimeUnit.MILLISECONDS : unit);
    }

    @Override
    public <T> Future<T> submit(ThreadCategoryEnum category, Callable<T> workTask, RequestContext requestContext) {
        // Timeout -1 waits without limit for room in the category queue.
        return this.submitEx(category, RunnableWorkTaskWrapper.callable(category, workTask, this._taskStatusChangeListener), requestContext, -1);
    }

    @Override
    public <T> Future<T> submit(ThreadCategoryEnum category, Callable<T> workTask) {
        // Uses the calling thread's RequestContext via getOrCreate.
        return this.submitEx(category, RunnableWorkTaskWrapper.callable(category, workTask, this._taskStatusChangeListener), RequestContext.getOrCreate(), -1);
    }

    @Override
    public void execute(ThreadCategoryEnum category, Runnable runnable, RequestContext requestContext) {
        // The Future from submitEx is dropped; the wrapped Runnable yields null as its result.
        this.submitEx(category, RunnableWorkTaskWrapper.runnable(category, runnable, this._taskStatusChangeListener), requestContext, -1);
    }

    @Override
    public void execute(ThreadCategoryEnum category, Runnable runnable) {
        this.submitEx(category, RunnableWorkTaskWrapper.runnable(category, runnable, this._taskStatusChangeListener), RequestContext.getOrCreate(), -1);
    }

    @Override
    public <T> void execute(ThreadCategoryEnum category, Runnable runnable, RequestContext requestContext, long waitTimeout, TimeUnit unit) {
        // Works like submit with a timeout but returns no Future; running out of time still
        // surfaces as the RuntimeException thrown by waitFor.
        this.submitEx(category, RunnableWorkTaskWrapper.runnable(category, runnable, this._taskStatusChangeListener), requestContext, waitTimeout, unit == null ? TimeUnit.MILLISECONDS : unit);
    }

    @Override
    public boolean isThreadPoolClosed(int threadPoolIndex) {
        // Reads the bit that close sets and that resetThreadPoolSetting sets temporarily, so it is
        // also true while a category's config is being swapped.
        return this.threadPoolLockFlag.get(threadPoolIndex);
    }

    @Override
    public long getDefaultWaitTimeOut() {
        return Default_WaitTimeOut;
    }

    public void setDefaultWaitTimeOut(long default_WaitTimeOut) {
        // Changes the value getDefaultWaitTimeOut reports; submitEx takes its timeout from its
        // caller, not from this field.
        Default_WaitTimeOut = default_WaitTimeOut;
    }

    //针对某个特定的Category，获取运行中的线程数量
    @Override
    public int getRunningThreadCnt(ThreadCategoryEnum category) {
        // Counts a category's tasks from the moment processChannel hands them to the worker pool
        // until _afterTaskCompleted, so handed-off tasks not yet started are included.
        return this.runningThreadCnt[category.getRegisterIndex()].get();
    }

    //针对某个特定的Category，获取等待数量
    @Override
    public int getWaitingQueueSize(ThreadCategoryEnum category) {
        // Raised by submitEx when a task is appended and lowered by processChannel when one is
        // taken off.
        return this.waitingQueueCnt[category.getRegisterIndex()].get();
    }

    //获取整个线程池的总运行线程数
    @Override
    public int getTotalRunningThreadCnt() {
        // Unlike the per-category counter, this rises only when a task actually starts, in
        // _beforeTaskStart.
        return totalRunningThreadCnt.get();
    }

    //获取整个线程池的最大线程数
    @Override
    public int getTotalMaxThreadCnt() {
        return totalMaxThreadCnt;
    }

    @Override
    public void setTotalMaxThreadCnt(int totalMaxThreadCnt) {
        // The dispatcher reads this volatile field on each loop pass, so a new limit takes effect
        // on its next check; resetThreadPoolSetting with updateMaxThreadCnt also adjusts it.
        this.totalMaxThreadCnt = totalMaxThreadCnt;
    }

    @Override
    public boolean isThreadPoolLocked(ThreadCategoryEnum category) {
        return this.threadPoolLockFlag.get(category.getRegisterIndex());
    }

    public Function<ThreadPoolInitInfo, ThreadPool> getThreadPoolFactory() {
        return threadPoolFactory;
    }

    @Override
    public ThreadCategoryConfig getThreadCategoryConfigs(ThreadCategoryEnum category) {
        // Returns config.copy() rather than the stored element, which resetThreadPoolSetting
        // replaces as a whole.
        return this.threadCategoryConfigs[category.getRegisterIndex()].copy();
    }

    @Override
    public int getTotalMaxDaemonQueueSize() {
        // Starts as the sum of category queue sizes and is moved by resetThreadPoolSetting when a
        // queue size changes.
        return totalMaxDaemonQueueSize;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    //正在执行的DaemonThread（Job）的数量
    public int getRunningDaemonThreadCnt() {
        return runningDaemonThreadCnt.get();
    }

    @Override
    public int getTotalWaitingQueueCnt() {
        return totalWaitingQueueCnt.get();
    }

    @Override
    public boolean getServiceActiveFlag() {
        return serviceActiveFlag.get();
    }

    @Override
    //线程池的已提交任务数量
    public int getTotalSubmittedThreadCnt() {
        // Tasks handed to the worker pool but not yet started: processChannel raises it,
        // _beforeTaskStart lowers it, and a non-forced close waits for it to reach zero.
        return totalSubmittedThreadCnt.get();
    }

    @Override
    public void setServiceActiveFlag(boolean activeFlag) {
        // Setting false makes submitEx refuse new tasks and ends the dispatcher loop on its next
        // check.
        this.serviceActiveFlag.set(activeFlag);
        synchronized (this.serviceActiveFlag) { // 唤醒可能在等待中的线程
            this.serviceActiveFlag.notifyAll();
        }
    }

    //启用的线程池业务数量
    @Override
    public int getTotalActiveThreadPoolCnt() {
        // Counts categories whose lock bit is clear; after close sets every bit the result is 0.
        int activeCnt = 0;
        for (int i = 0; i < this.threadCategoryConfigs.length; i++) {
            if (!this.threadPoolLockFlag.get(i)) activeCnt++;
        }
        return activeCnt;
    }

    @Override
    public StringBuilder dumpThreadInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append("ThreadService: ").append(this.serviceName).append(", Active:").append(this.serviceActiveFlag.get())
                .append(", Daemon:").append(this.runningDaemonThreadCnt.get())
                .append(String.format(", Total [Queueing:%s, Submitted:%s, Running:%s] Thread", this.totalWaitingQueueCnt, this.totalSubmittedThreadCnt, totalRunningThreadCnt.get()))
                .append(String.format(", Max Limit [Thread:%s, Queue:%s]", this.totalMaxThreadCnt, this.totalMaxDaemonQueueSize));
        for (int i = 0; i < this.threadCategoryConfigs.length; i++) {
            builder.append("\n\t").append(this.threadCategoryConfigs[i].getBaseCategory()).append(", is_lock:").append(this.threadPoolLockFlag.get(i))
                    .append(", running:").append(this.runningThreadCnt[i].get())
                    .append(", queuing:").append(this.waitingQueueCnt[i].get());
        }
        return builder;
    }

    /**
     * Called through the listener when a worker starts a task: the task moves from handed-off to
     * running, so totalRunningThreadCnt goes up and totalSubmittedThreadCnt goes down. The
     * notifications wake a non-forced close waiting for handed-off tasks to reach zero, and a
     * dispatcher waiting on either counter.
     */
    protected void _beforeTaskStart(ThreadCategoryEnum category, Object groupId, Object taskId, Callable srcWorkTask) {
        //更新执行数量计数器
        totalRunningThreadCnt.incrementAndGet();
        synchronized (totalRunningThreadCnt) { // 通知可能在Wait的线程
            totalRunningThreadCnt.notifyAll();
        }
        this.totalSubmittedThreadCnt.decrementAndGet();
        //通知可能正在等待的线程...
        this.notifyTotalSubmittedThreadCnt();
        this.notifyTotalWaitingQueueCnt();
    }

    protected void _afterTaskCompleted(ThreadCategoryEnum category, Object groupId, Object taskId, Callable srcWorkTask, Object taskResult, boolean withError) {
        // A null category skips the per-category count, which processChannel raised at hand-off;
        // the total is lowered in every case since _beforeTaskStart raised it.
        if (category != null)
            this.runningThreadCnt[category.getRegisterIndex()].decrementAndGet();
        this.totalRunningThreadCnt.decrementAndGet();
        //通知可能正在等待的线程...
        this.notifyTotalWaitingQueueCnt();
        //通知JobDispatcher，新增运行数量空位
        this.notifyTotalRunningThreadCnt();

        if (logger.isDebugEnabled())
            logger.debug("Task Completed: category={}, groupId={}， taskId={}, result={}, withError={}, totalRunningThreadCnt={}, totalWaitingQueueCnt={}",
                category, groupId, taskId, taskResult, withError, this.totalRunningThreadCnt.get(), this.totalWaitingQueueCnt.get()
            );
    }

    /**
     * Replaces one category's config and moves the totals by the difference between the new and
     * old limits. For example, a thread limit changed from 4 to 6 adds 2 to totalMaxThreadCnt when
     * updateMaxThreadCnt is true; the queue total moves in every swap. Returns false for a null or
     * unchanged config and true after a swap.
     */
    protected boolean resetThreadPoolSetting(ThreadCategoryConfig newConfig, boolean updateMaxThreadCnt) {
        if (newConfig == null) return false;
        int index = newConfig.getRegisterIndex();

        // The outer monitor serialises BitSet changes and other resets; the category's bit stays
        // set during the swap, so readers of the lock flags treat the category as locked.
        synchronized (threadPoolLockFlag) {
            this.threadPoolLockFlag.set(index);
            if (logger.isInfoEnabled())
                logger.info("resetThreadPoolSetting: Start newConfig:{}", newConfig);
            try {
                ReentrantLock queueLock = this.taskQueueLocks[index];
                try {
                    // Holding the queue lock keeps submitter checks and dispatcher drains for this
                    // category out of the swap; a submitter already waiting keeps the queue size
                    // it read before it began waiting.
                    queueLock.lock();
                    ThreadCategoryConfig prevConfig;
                    // Returning here still runs both finally blocks, so the lock is released and
                    // the bit cleared.
                    if (newConfig.isSameConfig(prevConfig = this.threadCategoryConfigs[index])) return false; // 配置未发生变化，直接返回
                    this.threadCategoryConfigs[index] = newConfig;
                    if (updateMaxThreadCnt) // 更新总的可用Thread数量
                        this.totalMaxThreadCnt += newConfig.getMaxThreadCnt() - prevConfig.getMaxThreadCnt();
                    this.totalMaxDaemonQueueSize += newConfig.getMaxWaitingQueueSize() - prevConfig.getMaxWaitingQueueSize();
                } finally {
                    queueLock.unlock();
                }
            } finally {
                // Clearing in finally keeps an exception during the swap from leaving the category
                // marked locked.
                this.threadPoolLockFlag.clear(index);
            }
        }

        if (logger.isInfoEnabled())
            logger.info("resetThreadPoolSetting: Completed newConfig:{}", newConfig);
        return true;
    }

    public boolean resetThreadPoolSetting(ThreadCategoryConfig newConfig) {
        // Leaves totalMaxThreadCnt unchanged; only the queue total follows the new config.
        return this.resetThreadPoolSetting(newConfig, false);
    }

    /**
     * Sums the limits of categories whose lock bit is clear and returns {threads, queue}; a
     * category under reset or after close is left out.
     */
    public int[] getTotalMaxThreadAndQueueCnt() {
        int thread_cnt = 0;
        int queue_Cnt = 0;
        for (ThreadCategoryConfig config : this.threadCategoryConfigs) {
            if (!this.threadPoolLockFlag.get(config.getRegisterIndex())) {
                thread_cnt += config.getMaxThreadCnt();
                queue_Cnt += config.getMaxWaitingQueueSize();
            }
        }
        return new int[]{thread_cnt, queue_Cnt};
    }

    //关闭/释放线程池（服务例程）
    public void close(boolean force, long timeOut, TimeUnit timeUnit) {
        // Marks every category locked first; isThreadPoolClosed then reports true for each index.
        synchronized (this.threadPoolLockFlag) {
            for (int i = 0; i < this.threadCategoryConfigs.length; i++) {
                this.threadPoolLockFlag.set(i);
            }
        }
        if (force) { // 强制关闭：不等待任何内容
            // A forced close deactivates and closes both pools at once, without waiting for queued
            // or handed-off tasks.
            this.serviceActiveFlag.set(false);
            this.daemonPool.close();
            this.workerPool.close();
        } else { // 非强制关闭：等待已提交任务全部完成之后，再正式关闭
            // A negative timeout waits without limit in 100 ms slices (Default_WaitTime);
            // otherwise the budget is converted to milliseconds and reduced by the wall time each
            // wait took.
            boolean infiniteWait = timeOut < 0;
            long waitTime = infiniteWait ? -1 : timeUnit.toMillis(timeOut);
            long lastStartTime = System.currentTimeMillis();
            // Holding this monitor is required for wait; processChannel and _beforeTaskStart
            // notify it.
            synchronized (this.totalSubmittedThreadCnt) {
                int checkCnt;
                while ((checkCnt = this.totalSubmittedThreadCnt.get()) > 0) {
                    // Checked before each wait, so the exception comes on the pass after the
                    // budget runs out: with 1 s and waits totalling 1.2 s, waitTime is -200 and
                    // the next check throws while tasks are still handed off.
                    if (!infiniteWait && waitTime < 0)
                        throw new RuntimeException(String.format("Waiting Thread Pool close failed due to time out in (%s), remaining thread cnt=%s, queue=%s",
                                waitTime, checkCnt, this.getTotalWaitingQueueCnt()));
                    try {
                        if (infiniteWait) this.totalSubmittedThreadCnt.wait(Default_WaitTime);
                        else this.totalSubmittedThreadCnt.wait(waitTime);
                    } catch (InterruptedException ignored) {

                    }
                    if (!infiniteWait) {
                        long newStartTime = System.currentTimeMillis();
                        waitTime -= (newStartTime - lastStartTime);
                        lastStartTime = newStartTime;
                    }
                }
            }

            // The worker pool is closed only once no handed-off task is left unstarted.
            this.workerPool.close();

            // Deactivating before the notifications lets a dispatcher woken from either wait see
            // the false flag and leave its loop.
            this.serviceActiveFlag.set(false);
            notifyCounter(this.totalWaitingQueueCnt);
            notifyCounter(this.totalRunningThreadCnt);

            // Polls every 100 ms until each dispatcher has decremented the count on exit; the
            // dispatcher's notifyAll ends a wait early.
            while (this.runningDaemonThreadCnt.get() > 0) {
                try {
                    synchronized (this.runningDaemonThreadCnt) {
                        this.runningDaemonThreadCnt.wait(Default_WaitTime);
                    }
                } catch (InterruptedException ignored) {
                }
            }

            // The daemon pool closes last, after no dispatcher is counted.
            this.daemonPool.close();
        }
    }

    /**
     * A non-forced close then waits without limit, since -1 is passed as the timeout.
     */
    public void close(boolean force) {
        this.close(force, -1, TimeUnit.MILLISECONDS);
    }

    /**
     * notifyAll needs the counter's monitor held, or Java throws IllegalMonitorStateException;
     * waiters use the same counter objects as monitors.
     */
    protected void notifyCounter(AtomicInteger counter) {
        synchronized (counter) {
            counter.notifyAll(); // 唤醒可能在等待中的线程
        }
    }

    public void notifyTotalRunningThreadCnt() {
        notifyCounter(this.totalRunningThreadCnt);
    }

    public void notifyTotalSubmittedThreadCnt() {
        notifyCounter(this.totalSubmittedThreadCnt);
    }

    public void notifyTotalWaitingQueueCnt() {
        notifyCounter(this.totalWaitingQueueCnt);
    }

    /**
     * True only when all three limits are reached at once: the total running count, this
     * category's handed-off count and its waiting count.
     */
    public boolean isChannelFull(int index) {
        ThreadCategoryConfig config = threadCategoryConfigs[index];
        return totalRunningThreadCnt.get() >= totalMaxThreadCnt &&
               runningThreadCnt[index].get() >= config.getMaxThreadCnt() &&
               waitingQueueCnt[index].get() >= config.getMaxWaitingQueueSize();
    }

    /**
     * Holds the category's lock and awaits on its condition while needWaitExpression is true, then
     * runs process under the same lock and returns its value. A negative timeout re-checks every
     * second without limit. Otherwise the remaining nanoseconds shrink with each await: 500 ms
     * starts at 500,000,000 ns, and a RuntimeException is thrown once none remain and the
     * condition still holds. Interruption while locking or awaiting returns null.
     */
    protected <T> T waitFor(boolean lockInterruptibility, int channelIndex, Supplier<Boolean> needWaitExpression, Supplier<T> process, long waitTimeout, TimeUnit timeUnit) {
        if (timeUnit == null)
            throw new IllegalArgumentException("Time Unit is null!");
        boolean infiniteWait = waitTimeout < 0;
        long waitTime = infiniteWait ? -1 : timeUnit.toNanos(waitTimeout);

        ReentrantLock queueLock = this.taskQueueLocks[channelIndex];
        Condition queueCondition = this.taskQueueConditions[channelIndex];
        try {
            // With lockInterruptibility set, an interrupt while waiting for the lock also ends in
            // the null return.
            if (lockInterruptibility) queueLock.lockInterruptibly();
            else queueLock.lock();
            try {
                // 条件满足时一直等待，直到条件解除或超时
                while (needWaitExpression.get()) {
                    if (logger.isDebugEnabled())
                        logger.debug("Submit infiniteWait={}, Wait channel: {}, WaitCnt={}, runningCnt={}", infiniteWait, channelIndex, this.waitingQueueCnt[channelIndex].get(), this.runningThreadCnt[channelIndex].get());
                    // Infinite waits use one-second awaits so the condition is re-evaluated even
                    // when no signal arrives.
                    if (infiniteWait)
                        queueCondition.awaitNanos(1000 * 1000 * 1000);
                    else {
                        // Checked before awaiting, so a timeout of 0 throws at once when the
                        // condition already holds.
                        if (waitTime <= 0)
                            throw new RuntimeException(String.format("Submit Task time out. Channel:%s, wait time:(%s: %s)", channelIndex, timeUnit, waitTimeout));
                        waitTime = queueCondition.awaitNanos(waitTime);
                    }
                }

                if (logger.isDebugEnabled())
                    logger.debug("Submit infiniteWait={}, Wait Completed: {}", infiniteWait, channelIndex);

                // process runs before the lock is released, so no other submitter or drain for
                // this category has run since the last check.
                return process.get();

            } finally {
                queueLock.unlock();
            }
        } catch (InterruptedException e1) {
            // out of lock...
            return null;
        }
    }

    //提交给线程池，返回当前任务对应的Future实例
    public <T> Future<T> submitEx(ThreadCategoryEnum category, RunnableWorkTaskWrapper workTask, RequestContext requestContext, long waitTimeout, TimeUnit unit) {
        // Rejects when the service is inactive, then fills in a missing RequestContext from the
        // calling thread before attaching it to the wrapper.
        if (!this.serviceActiveFlag.get())
            throw new RuntimeException(String.format("Thread Pool Service is closed! Category:%s, task:%s", category, workTask));
        if (workTask == null || category == null)
            throw new IllegalArgumentException("WorkTask or Category cannot be null!");
        if (requestContext == null)
            requestContext = RequestContext.getOrCreate();
        workTask.setRequestContext(requestContext);

        if (logger.isInfoEnabled())
            logger.info("submitEx: Start category:{}, task={}", category, workTask);

        // 后台守护进程
        if (this.runningDaemonThreadCnt.get() <= 0)
            this.startJobDispatcher(this.MaxDaemonThread);

        // The same wrapper is queued for the dispatcher and returned to the caller; processChannel
        // later sets its worker-pool Future.
        IDataFutureWrapper resultWrapper = new IDataFutureWrapper<>(category, workTask);
        int index = category.getRegisterIndex();
        AtomicInteger wait_counter = this.waitingQueueCnt[index];
        ThreadCategoryConfig config = this.threadCategoryConfigs[index];
        // The queue limit is read once, before waiting, from the config current at this moment.
        int queueSize = config.getMaxWaitingQueueSize();

        // The predicate runs with the category lock held, so no other submitter's append or
        // dispatcher drain falls between its check and the append in the second lambda.
        Boolean result = waitFor(true, index,
                () -> {
                    // 检索当前数量是否已经超出了该Category类别的ThreadPool等待队列的最大限制
                    boolean r = wait_counter.get() >= queueSize;
                    // When the queue has room and the channel is not full, the dispatcher is
                    // nudged and the check parks for up to six 1 ms slices while isChannelFull
                    // stays false (waitCnt counts 5 down to 0), then rechecks the queue count.
                    if (!r && !isChannelFull(index)) {
                        // 通道未满时唤醒调度器，并短暂等待后再检查一次队列
                        this.notifyTotalWaitingQueueCnt();
                        this.notifyTotalRunningThreadCnt();
                        int waitCnt = 5;
                        while (!isChannelFull(index) && waitCnt-- >= 0) {
                            LockSupport.parkNanos(1000000L);
                        }
                        r = wait_counter.get() >= queueSize;
                    }
                    return r;
                },
                () -> {
                    // Appended at the tail and later taken from the head by processChannel, giving
                    // FIFO order per category; setting the new-put bit is what makes the
                    // dispatcher look at this category.
                    this.waitingTaskQueue[index].addLast(resultWrapper);
                    wait_counter.incrementAndGet();
                    this.totalWaitingQueueCnt.incrementAndGet();
                    synchronized (this.threadPoolNewPutFlag) {
                        this.threadPoolNewPutFlag.set(index);
                    }
                    return true;
                },
                waitTimeout, unit
            );

        if (logger.isInfoEnabled())
            logger.info("submitEx: Completed category:{}, result={}", category, result);

        // Null means the wait was interrupted, so nothing was queued and no Future is returned.
        if (result == null || !result)
            return null;
        // Wakes a dispatcher idling on the waiting counter, and starts one if the last one exited
        // meanwhile, e.g. after its idle timeout.
        this.notifyTotalWaitingQueueCnt();
        if (this.runningDaemonThreadCnt.get() <= 0)
            this.startJobDispatcher(this.MaxDaemonThread);

        return resultWrapper;
    }

    /**
     * Daemon task that moves queued tasks into the worker pool. It loops while the service is
     * active, sleeping on totalRunningThreadCnt while the total limit is reached and on
     * totalWaitingQueueCnt while nothing waits, and it retires once its idle deadline has passed.
     */
    protected class JobDispatcher extends AbstractBaseWorkTask<Serializable, Serializable, Object> {

        protected JobDispatcher(Serializable groupId, Serializable taskId) {
            super(groupId, taskId);
        }

        @Override
        protected Object doTaskJob() throws Exception {
            if (logger.isInfoEnabled()) logger.info("JobDispatcher Started! {} - {}", this.groupId, this.taskId);

            // Idle deadline; it is pushed back only after waiting for a full pool, not by draining
            // tasks.
            long idleTime = Default_IdleTimeOut + System.currentTimeMillis();

            boolean active = true;
            while (active && serviceActiveFlag.get()) { // 仍在运行...
                //线程池达到最大执行数量
                if (totalRunningThreadCnt.get() >= totalMaxThreadCnt) {

                    if (logger.isDebugEnabled())
                        logger.debug("JobDispatcher Wait:{} for totalRunningThreadCnt: Running:{}, Max:{}, threadPool={}",
                                Daemon_Default_WaitTime, totalRunningThreadCnt.get(), totalMaxThreadCnt, dumpThreadInfo());

                    synchronized(totalRunningThreadCnt){
                        // Waits up to Daemon_Default_WaitTime (10 s); _afterTaskCompleted and
                        // close notify this monitor to end it early.
                        totalRunningThreadCnt.wait(Daemon_Default_WaitTime);
                    }

                    idleTime = Default_IdleTimeOut + System.currentTimeMillis();

                    //再次check
                    if (totalWaitingQueueCnt.get() <= 0 || totalRunningThreadCnt.get() >= totalMaxThreadCnt)
                        continue;
                }

                //线程池没有待执行的任务
                if (totalWaitingQueueCnt.get() <= 0) {

                    if (logger.isDebugEnabled())
                        logger.debug("JobDispatcher Start Wait (2).totalWaitingQueueCnt={}, waitTime={}, threadPool={}", totalWaitingQueueCnt.get(), Daemon_Default_WaitTime, dumpThreadInfo());

                    try {
                        synchronized (totalWaitingQueueCnt) {
                            // Woken by submitEx, the task callbacks or close; otherwise it
                            // re-checks after 10 s.
                            totalWaitingQueueCnt.wait(Daemon_Default_WaitTime);
                        }
                    } catch (InterruptedException ignored) {
                    }

                    // The deadline is checked only here, after an empty-queue wait, so the
                    // dispatcher ends on the first empty wait past it; submitEx starts a new one
                    // when needed.
                    if (idleTime < System.currentTimeMillis()) active = false;
                    continue;
                }

                BitSet changedFlags = null;
                // A snapshot is taken under the monitor so submitters can keep setting bits while
                // channels are processed; bits are cleared only by processChannel once a queue's
                // count reaches zero.
                synchronized (threadPoolNewPutFlag) {
                    if (!threadPoolNewPutFlag.isEmpty())
                        changedFlags = (BitSet) threadPoolNewPutFlag.clone();
                }
                // No flagged category means nothing to drain yet, so the loop starts over from the
                // top.
                if (changedFlags == null) continue;

                int index = -1;
                // Visits each set bit in ascending index order; starting from -1 makes index 0 the
                // first candidate.
                while ((index = changedFlags.nextSetBit(index + 1)) >= 0) {
                    processChannel(index);
                }
            } // Loop...

            // Lowered and announced under the monitor so a close polling this count sees the exit.
            synchronized (runningDaemonThreadCnt) {
                runningDaemonThreadCnt.decrementAndGet();
                runningDaemonThreadCnt.notifyAll();
            }
            // Tasks queued after the last empty check would otherwise sit until the next submitEx,
            // so a successor is started.
            if (serviceActiveFlag.get() && totalWaitingQueueCnt.get() > 0)
                startJobDispatcher(MaxDaemonThread);

            if (logger.isInfoEnabled()) logger.info("JobDispatcher Completed! ServiceInfo={}", dumpThreadInfo());
            return true;
        }

        /**
         * Drains one category while its handed-off count is below the category limit, submitting
         * each head entry to the worker pool and moving it from the waiting counters to the
         * running and submitted ones. The unlocked check first skips a full category without
         * taking the lock.
         */
        protected void processChannel(int index) {
            AtomicInteger run_counter = runningThreadCnt[index];
            AtomicInteger wait_counter = waitingQueueCnt[index];
            ConcurrentLinkedDeque<IDataFutureWrapper> queue = waitingTaskQueue[index];
            // 检索当前数量是否已经超出了该Category类别的Thread最大限制
            if (run_counter.get() >= threadCategoryConfigs[index].getMaxThreadCnt())
                return;

            ReentrantLock queueLock = taskQueueLocks[index];
            Condition queueCondition = taskQueueConditions[index];
            // 锁定，同时只允许一条线程在处理某个Category类型的任务队列
            try {
                // An interrupt here lands in the catch below and is only logged.
                queueLock.lockInterruptibly();
                try {
                    // 检索当前数量是否已经超出了该Category类别的Thread最大限制
                    ThreadCategoryConfig config = threadCategoryConfigs[index];
                    int maxThreadCnt = config.getMaxThreadCnt();

                    int addCnt = 0;
                    IDataFutureWrapper taskWrapper;
                    while (run_counter.get() < maxThreadCnt && (taskWrapper = queue.pollFirst()) != null) {
                        // The caller's wrapper gets its worker-pool Future only at this point.
                        Future future = workerPool.submit(taskWrapper.srcWorkTask);
                        taskWrapper.setSrcFuture(future);

                        // The per-category count rises at hand-off, while totalRunningThreadCnt
                        // waits for _beforeTaskStart; totalSubmittedThreadCnt covers the gap
                        // between the two.
                        run_counter.incrementAndGet();
                        wait_counter.decrementAndGet();
                        totalSubmittedThreadCnt.incrementAndGet();
                        totalWaitingQueueCnt.decrementAndGet();

                        addCnt++;

                        if (logger.isDebugEnabled())
                            logger.debug("{}, Submit Task, run_counter={}, wait_counter={}, totalSubmittedThreadCnt={},totalWaitingQueueCnt={}\n",
                                    config.getBaseCategory().name(), run_counter.get(), wait_counter.get(), totalSubmittedThreadCnt.get(), totalWaitingQueueCnt.get()
                            );
                    }

                    // signal wakes one submitter waiting for room in this queue; others wake when
                    // their own awaits time out.
                    if (addCnt > 0)
                        queueCondition.signal();// 通知可能在Wait的线程

                    if (wait_counter.get() <= 0) { // 当前Channel已经无等待资源，将poolIndex剔除
                        synchronized (threadPoolNewPutFlag){
                            threadPoolNewPutFlag.clear(index);
                        }
                    }
                } finally {
                    queueLock.unlock();
                }

                // Wakes one thread waiting on this monitor, such as a non-forced close.
                synchronized (totalSubmittedThreadCnt) {
                    totalSubmittedThreadCnt.notify();
                }

            } catch (Exception ignored) {
                // Any exception, including InterruptedException from the lock, is logged and the
                // dispatcher loop continues.
                logger.error(ignored.getMessage(), ignored);
            }

        }
    }

    //工作任务包裹
    protected static class RunnableWorkTaskWrapper extends AbstractBaseWorkTask<Long, Long, Object> {

        /**
         * Exactly one of the two tasks is set, depending on which factory built the wrapper;
         * needReturnValue records which one.
         */
        private Callable workTask1;
        private Runnable workTask2;
        private boolean needReturnValue = false;

        private RunnableWorkTaskWrapper(ThreadCategoryEnum category, ITaskStatusChangeListener statusChangeListener) {
            // The group id and task id are both the creation time in milliseconds.
            super(System.currentTimeMillis(), System.currentTimeMillis());
            this.category = category;
            // category and taskStatusChangeListener are fields inherited from
            // AbstractBaseWorkTask.
            this.taskStatusChangeListener = statusChangeListener;
        }

        public static RunnableWorkTaskWrapper runnable(ThreadCategoryEnum category, Runnable workTask, ITaskStatusChangeListener statusChangeListener) {
            RunnableWorkTaskWrapper wrapper = new RunnableWorkTaskWrapper(category, statusChangeListener);
            wrapper.workTask2 = workTask;
            return wrapper;
        }

        public static RunnableWorkTaskWrapper callable(ThreadCategoryEnum category, Callable workTask, ITaskStatusChangeListener statusChangeListener) {
            RunnableWorkTaskWrapper wrapper = new RunnableWorkTaskWrapper(category, statusChangeListener);
            wrapper.workTask1 = workTask;
            wrapper.needReturnValue = true;
            return wrapper;
        }

        @Override
        protected java.lang.Object doTaskJob() throws Exception {
            if (needReturnValue)
                return workTask1.call();
            else {
                workTask2.run();
                return null;
            }
        }
    }

    //线程池初始化信息
    public static class ThreadPoolInitInfo implements Serializable {
        protected int poolType; //线程池类型，daemon与worker线程池类型为固定
        protected String serviceName; //服务类名称
        protected String poolName; //线程池名称

        protected ThreadPoolInitInfo(int poolType, String serviceName, String poolName) {
            this.poolType = poolType;
            this.serviceName = serviceName;
            this.poolName = poolName;
        }

        public static ThreadPoolInitInfo daemonPoolInfo(String serviceName, String poolName) {
            // Both factories set poolType 0, so the infos built by the constructor differ only in
            // poolName.
            return new ThreadPoolInitInfo(0, serviceName, poolName);
        }

        public static ThreadPoolInitInfo workerPoolInfo(String serviceName, String poolName) {
            return new ThreadPoolInitInfo(0, serviceName, poolName);
        }

        public String getFullPoolName() {
            // For example, serviceName "svc" with pool name "Daemon Pool - svc" gives "svc|Daemon
            // Pool - svc".
            return this.serviceName + "|" + this.poolName;
        }
    }
}
