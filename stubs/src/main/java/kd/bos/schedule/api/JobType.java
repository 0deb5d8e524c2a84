package kd.bos.schedule.api;

/**
 * 替身：苍穹平台调度作业类型 kd.bos.schedule.api.JobType（代码只用实时作业）。
 */
public enum JobType {
    /** 实时作业：派发后立即执行 */
    REALTIME
}
