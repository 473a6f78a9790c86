// Stand-in of the host platform (kd.bos.*): dispatches a job: records it as a task and runs its task class on a new thread, under the caller's request context with the job's user and language.
package kd.bos.servicehelper.schedule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    /** Starts the job's task and returns its task id. */
    public static String dispatch(JobInfo job) {
        // The job runs at once on a daemon thread of this JVM and its task is kept only in an
        // in-memory map, unlike the platform, which hands jobs to its schedule service.
        String taskId = UUID.randomUUID().toString();
        TaskInfo info = new TaskInfo(taskId, job);
        TASKS.put(taskId, info);
        RequestContext caller = RequestContext.getOrCreate();
        Thread t = new Thread(() -> run(taskId, info, caller), "schedule-" + job.getName());
        t.setDaemon(true);
        t.start();
        return taskId;
    }

    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }

    private static void run(String taskId, TaskInfo info, RequestContext caller) {
        JobInfo job = info.getJob();
        RequestContext rc = RequestContext.copyAndSet(caller);
        if (job.getRunByUserId() != 0L) {
            rc.setUserId(String.valueOf(job.getRunByUserId()));
        }
        if (job.getRunByLang() != null) {
            rc.setLang(job.getRunByLang());
        }
        try {
            Class<?> type = Class.forName(job.getTaskClassname(), true, Thread.currentThread().getContextClassLoader());
            AbstractTask task = (AbstractTask) type.getDeclaredConstructor().newInstance();
            Map<String, Object> params = job.getParams() == null ? new HashMap<>() : job.getParams();
            Map<String, Object> data = AbstractTask.run(task, taskId, RequestContext.get(), params);
            if (data != null) {
                info.setData(JSON.toJSONString(data));
            }
        } catch (Throwable e) {
            info.setFailure(true);
            info.setFailureReason(e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            info.setTaskEnd(true);
        }
    }
}
