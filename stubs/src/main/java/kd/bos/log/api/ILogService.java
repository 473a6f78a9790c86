// Stand-in of the host platform (kd.bos.*): the application operation log service.
package kd.bos.log.api;

import java.util.List;

public interface ILogService {

    void addBatchLog(List<AppLogInfo> logs);
}
