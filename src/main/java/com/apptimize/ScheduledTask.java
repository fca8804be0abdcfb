/*
 * Wraps a task so that each run first writes the clock's current time into the timer's startTime
 * field and then runs the wrapped task on the same thread. startTime therefore marks when a run
 * began, not when it ended.
 */
package com.apptimize;

/**
 * The task a PeriodicTimer schedules: stamps the start of each run, then runs the timer's task.
 */
class ScheduledTask extends Task {
    private final PeriodicTimer timer;
    private final Clock clock;
    private final Task task;

    ScheduledTask(PeriodicTimer timer, Clock clock, Task task) {
        this.timer = timer;
        this.clock = clock;
        this.task = task;
    }

    @Override
    public void run() {
        timer.startTime = clock.now();
        task.run();
    }
}
