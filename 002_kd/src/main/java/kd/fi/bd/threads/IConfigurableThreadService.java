/*
 * Contract for a thread service that routes each task to a waiting queue for its category and runs
 * it under that category's thread and queue limits from ThreadCategoryConfig. Tasks can be
 * submitted for a Future or executed without one, optionally with a request context and a wait
 * timeout. The other methods report counters, lock state and active state, and let callers change
 * the overall thread limit or the active flag.
 */
package kd.fi.bd.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

/**
 * 可配置多线程池服务：按线程类别（ThreadCategoryEnum）排队、限流地提交任务
 */
public interface IConfigurableThreadService {

    <T> Future<T> submit(ThreadCategoryEnum category, Callable<T> workTask, RequestContext requestContext, long waitTimeout, TimeUnit unit);

    <T> Future<T> submit(ThreadCategoryEnum category, Callable<T> workTask, RequestContext requestContext);

    <T> Future<T> submit(ThreadCategoryEnum category, Callable<T> workTask);

    void execute(ThreadCategoryEnum category, Runnable runnable, RequestContext requestContext);

    void execute(ThreadCategoryEnum category, Runnable runnable);

    <T> void execute(ThreadCategoryEnum category, Runnable runnable, RequestContext requestContext, long waitTimeout, TimeUnit unit);

    /**
     * Takes a pool index, unlike the getters keyed by category.
     */
    boolean isThreadPoolClosed(int threadPoolIndex);

    long getDefaultWaitTimeOut();

    int getRunningThreadCnt(ThreadCategoryEnum category);

    int getWaitingQueueSize(ThreadCategoryEnum category);

    int getTotalRunningThreadCnt();

    int getTotalMaxThreadCnt();

    void setTotalMaxThreadCnt(int totalMaxThreadCnt);

    boolean isThreadPoolLocked(ThreadCategoryEnum category);

    ThreadCategoryConfig getThreadCategoryConfigs(ThreadCategoryEnum category);

    int getTotalMaxDaemonQueueSize();

    String getServiceName();

    int getRunningDaemonThreadCnt();

    int getTotalWaitingQueueCnt();

    boolean getServiceActiveFlag();

    int getTotalSubmittedThreadCnt();

    void setServiceActiveFlag(boolean activeFlag);

    int getTotalActiveThreadPoolCnt();

    StringBuilder dumpThreadInfo();
}
