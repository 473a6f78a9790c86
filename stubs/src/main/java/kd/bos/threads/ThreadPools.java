// Stand-in of the host platform (kd.bos.*): creates named thread pools (java.util.concurrent executors of daemon threads) and runs one-off background tasks.
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public class ThreadPools {

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        int size = Math.max(1, Math.max(coreSize, maxSize));
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), threadFactory(name));
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool(name, executor);
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return newCachedThreadPool(name, size, size);
    }

    /** Runs the task once on a new thread, under a copy of the caller's RequestContext. */
    public static void executeOnce(String name, Runnable task) {
        executeOnceIncludeRequestContext(name, task);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        executeOnceIncludeRequestContext(name, task, OperationContext.get());
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task, OperationContext operationContext) {
        RequestContext rc = RequestContext.getOrCreate();
        Thread t = threadFactory(name).newThread(() -> {
            RequestContext.copyAndSet(rc);
            OperationContext.set(operationContext);
            task.run();
        });
        t.start();
    }

    private static ThreadFactory threadFactory(String name) {
        AtomicInteger seq = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
