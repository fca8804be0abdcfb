/*
 * Coalesces schedule requests through the pending flag, which is guarded by the object's lock. The
 * first request sets the flag and schedules; later ones return at once until execute() runs.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs its task once, after a delay. A request made while a run is pending joins that run.
 */
final class Scheduler extends ScheduledJob {
    private boolean pending;

    Scheduler(ScheduledExecutorService executor, Task task) {
        super(executor, task);
    }

    @Override
    synchronized void schedule(long delayMillis) {
        if (pending) {
            return;
        }
        pending = true;
        super.schedule(delayMillis);
    }

    @Override
    void execute() {
        // The flag is cleared before the task runs, so a request made during the run schedules a
        // fresh one instead of being dropped.
        synchronized (this) {
            pending = false;
        }
        super.execute();
    }
}
