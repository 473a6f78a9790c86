// Stand-in of the host platform (kd.bos.*): a named thread pool over a java.util.concurrent executor; each task runs under a copy of the submitter's RequestContext.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public class ThreadPool {

    private final String name;
    private final ExecutorService executor;

    ThreadPool(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        return submit(task, RequestContext.getOrCreate());
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext requestContext) {
        RequestContext rc = requestContext;
        OperationContext oc = OperationContext.get();
        return executor.submit(() -> {
            RequestContext.copyAndSet(rc);
            OperationContext.set(oc);
            return task.call();
        });
    }

    public void execute(Runnable task) {
        RequestContext rc = RequestContext.getOrCreate();
        OperationContext oc = OperationContext.get();
        executor.execute(() -> {
            RequestContext.copyAndSet(rc);
            OperationContext.set(oc);
            task.run();
        });
    }

    public void close() {
        executor.shutdown();
    }
}
