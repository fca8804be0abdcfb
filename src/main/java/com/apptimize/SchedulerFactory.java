/*
 * Builds every Scheduler on the shared ThreadPools.scheduledExecutor.
 */
package com.apptimize;

/**
 * Makes the schedulers of the SDK's delayed runs, all on one thread.
 */
final class SchedulerFactory {
    Scheduler createScheduler(Task task) {
        return new Scheduler(ThreadPools.scheduledExecutor, task);
    }
}
