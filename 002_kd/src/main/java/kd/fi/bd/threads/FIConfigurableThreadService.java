/*
 * Provides a single process-wide thread service named "fi", sized by the maximum pool size
 * OptimizeControlPanel reports for that name. It also hands the shared base class this class's own
 * logger through getLogSupplier.
 */
package kd.fi.bd.threads;

import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.fi.bd.util.optimizor.OptimizeControlPanel;

public class FIConfigurableThreadService extends AbstractConfigurableThreadService {

    private static final Log __logger = LogFactory.getLog(FIConfigurableThreadService.class);

    /**
     * Holder idiom: the JVM initializes instance only when getInstance first touches this class,
     * and class initialization runs once even under concurrent first calls.
     */
    private static class SingletonHolder {
        private static final FIConfigurableThreadService instance
                = new FIConfigurableThreadService("fi", OptimizeControlPanel.getThreadPoolMaxSize("fi"));
    }

    public static FIConfigurableThreadService getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Protected so that subclasses can build a service with their own name, limit and pool
     * factory.
     */
    protected FIConfigurableThreadService(
            String serviceName,
            Integer totalMaxThreadCnt,
            Function<ThreadPoolInitInfo, ThreadPool> threadPoolFactory) {
        super(serviceName, totalMaxThreadCnt, threadPoolFactory);
    }

    protected FIConfigurableThreadService(
            String serviceName,
            Integer totalMaxThreadCnt) {
        super(serviceName, totalMaxThreadCnt);
    }

    @Override
    protected Supplier<Log> getLogSupplier() {
        return () -> __logger;
    }

}
