// Stand-in of the host platform (kd.bos.*): the state of a dispatched task: whether it has ended, failed (and why), and the data it reported (JSON).
package kd.bos.schedule.api;

public class TaskInfo {

    private final String id;
    private final JobInfo job;
    private volatile boolean taskEnd;
    private volatile boolean failure;
    private volatile String failureReason;
    private volatile String data;

    public TaskInfo(String id, JobInfo job) {
        this.id = id;
        this.job = job;
    }

    public JobInfo getJob() {
        return job;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public boolean isFailure() {
        return failure;
    }

    public void setFailure(boolean failure) {
        this.failure = failure;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
