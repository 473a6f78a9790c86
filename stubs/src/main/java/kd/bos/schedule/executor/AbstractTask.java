// Stand-in of the host platform (kd.bos.*): the base of a task class that ScheduleServiceHelper runs: the runner sets the task id, calls execute with the request context and the job's parameters; feedbackCustomdata reports data that TaskInfo.getData() returns as JSON.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    protected String taskId;

    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public String getTaskId() {
        return taskId;
    }

    /** Reports the task's result data (it replaces data reported before). */
    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
    }

    Map<String, Object> getCustomData() {
        return customData;
    }

    /** Runs the task under the given id (called by the schedule runner); returns the reported data. */
    public static Map<String, Object> run(AbstractTask task, String taskId, RequestContext requestContext,
            Map<String, Object> params) {
        task.taskId = taskId;
        task.execute(requestContext, params);
        return task.getCustomData();
    }
}
