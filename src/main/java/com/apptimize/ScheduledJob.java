/*
 * Pairs a task with a scheduled executor. schedule() hands the executor a ScheduledCallTask for
 * this job, due after the given number of milliseconds. execute() runs the task through
 * DebugLog.execute under this class's tag.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs its task once, a delay after it is scheduled.
 */
class ScheduledJob {
    private static final String TAG = ScheduledJob.class.getSimpleName();

    private final ScheduledExecutorService executor;
    private final Task task;

    ScheduledJob(ScheduledExecutorService executor, Task task) {
        this.executor = executor;
        this.task = task;
    }

    void schedule(long delayMillis) {
        executor.schedule(new ScheduledCallTask(this), delayMillis, TimeUnit.MILLISECONDS);
    }

    void execute() {
        DebugLog.execute(TAG, task);
    }
}
