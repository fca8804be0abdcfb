/*
 * A task that, when run, asks the scheduler to run its waiting blocking tasks; it keeps no other
 * state.
 */
package com.apptimize;

/**
 * Posted to the main looper: runs the tasks waiting for the main thread.
 */
class HandlerDrainer extends Task {
    final TaskScheduler scheduler;

    HandlerDrainer(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.drainBlockingTasks();
    }
}
