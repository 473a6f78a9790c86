// Stand-in of the host platform (kd.bos.*): how a scheduled job runs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
