// Stand-in of the host platform (kd.bos.*): looks up platform services by interface; the log service keeps its entries in memory and writes them to java.util.logging.
package kd.bos.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ServiceFactory {

    private static final MemoryLogService LOG_SERVICE = new MemoryLogService();

    public static Object getService(Class<?> type) {
        if (type == ILogService.class) {
            return LOG_SERVICE;
        }
        throw new IllegalArgumentException("No service for " + type.getName());
    }

    /** The operation log: every entry added, in order. */
    public static class MemoryLogService implements ILogService {
        private static final Log LOG = LogFactory.getLog(MemoryLogService.class);
        private final List<AppLogInfo> logs = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void addBatchLog(List<AppLogInfo> batch) {
            for (AppLogInfo info : batch) {
                logs.add(info);
                LOG.info("app log: {}", info);
            }
        }

        public List<AppLogInfo> getLogs() {
            synchronized (logs) {
                return new ArrayList<>(logs);
            }
        }
    }
}
