// Stand-in for the host platform: the kinds of service task, each run on a pool of its own.
package kd.bos.svc.thread;

public enum SvcTaskType {
    IMPORT_COMMON_TASK
}
