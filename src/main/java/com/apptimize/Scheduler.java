package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs its task once, after a delay. A request made while a run is pending joins that run.
 */
final class Scheduler {
    private static final String TAG = Scheduler.class.getSimpleName();

    private final ScheduledExecutorService executor;
    private final Task task;
    private boolean pending;

    Scheduler(ScheduledExecutorService executor, Task task) {
        this.executor = executor;
        this.task = task;
    }

    synchronized void schedule(long delayMillis) {
        if (pending) {
            return;
        }
        pending = true;
        executor.schedule(this::runTask, delayMillis, TimeUnit.MILLISECONDS);
    }

    private void runTask() {
        synchronized (this) {
            pending = false;
        }
        DebugLog.execute(TAG, task);
    }
}
