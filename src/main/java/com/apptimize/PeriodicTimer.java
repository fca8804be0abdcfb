package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task on a scheduled executor with a fixed delay between runs.
 *
 * The first run is delayed relative to the start time, or happens immediately
 * after restart(). Once cancelled, the timer can not be scheduled again.
 */
public class PeriodicTimer {

    private final ScheduledExecutorService executor;
    private final Task task;

    private ScheduledFuture<?> scheduledTask;

    /**
     * false when running
     */
    private boolean stopped = true;
    /**
     * cancelled. no more allowed
     */
    private boolean cancelled;

    /**
     * if true, the next scheduling must start running the task immediately, and then resume
     * periodic scheduling using intervalMillis.
     */
    private boolean restartPending;
    private long intervalMillis;

    // start time of the periodic timer
    long startTime;

    private final Clock clock;

    PeriodicTimer(ScheduledExecutorService executor, Task task, Long startDelayMillis, Clock clock) {
        this.clock = clock;
        this.task = new ScheduledTask(this, clock, task);
        this.executor = executor;

        if (startDelayMillis != null) {
            startTime = clock.fromNow(startDelayMillis);
        }
    }

    /**
     * Cancels the schedule.
     */
    public synchronized void cancel() {
        if (cancelled) {
            return;
        }

        cancelScheduledTask();
        cancelled = true;
    }

    /**
     * Starts the schedule if it is stopped.
     */
    public synchronized void start() {
        if (cancelled) {
            return;
        }
        if (!stopped) {
            return;
        }

        cancelScheduledTask();

        // the first delay is relative to the start time,
        // so the time already spent is removed from it
        final Long nextDelay = null;
        scheduleTask(nextDelay);

        stopped = false;
    }

    /**
     * Resume the schedule.
     */
    public synchronized void resume() {
        if (cancelled) {
            return;
        }
        if (!stopped) {
            return;
        }

        cancelScheduledTask();

        // we wait full interval before next run
        final Long nextDelay = this.intervalMillis;
        scheduleTask(nextDelay);

        stopped = false;
    }

    /**
     * start immediately
     */
    public synchronized void restart() {
        if (cancelled) {
            return;
        }

        restartPending = true;

        if (stopped) {
            return;
        }

        cancelScheduledTask();

        // zero delay for next scheduled run, but it rearms with intervalMillis
        final Long nextDelay = null;
        scheduleTask(nextDelay);
    }

    public synchronized void setIntervalMillis(long intervalMillis) {
        if (cancelled) {
            return;
        }

        // we just record the size of the interval
        this.intervalMillis = intervalMillis;

        if (stopped) {
            return;
        }

        cancelScheduledTask();

        // reschedule relative to the start time, using the new interval
        final Long nextDelay = null;
        scheduleTask(nextDelay);
    }

    /**
     * Cancels the scheduled task
     */
    private void cancelScheduledTask() {
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
    }

    /**
     *
     * @param nextDelay delay millis or null to compute from startTime
     */
    private void scheduleTask(Long nextDelay) {
        boolean flag = Config.flag;
        long delay;

        if (restartPending) {
            restartPending = false;

            delay = 0;

            if (!flag) {
                scheduledTask = executor.scheduleWithFixedDelay(task, delay, intervalMillis, TimeUnit.MILLISECONDS);
                return;
            }
        }

        if (nextDelay != null) {
            delay = nextDelay;

            if (flag) {
                delay = intervalMillis - (clock.now() - startTime);
            }
        } else {
            delay = intervalMillis - (clock.now() - startTime);
        }

        if (delay < 0) {
            delay = 0;
        }
        if (delay > intervalMillis) {
            // clamp to intervalMillis
            delay = intervalMillis;
        }

        scheduledTask = executor.scheduleWithFixedDelay(task, delay, intervalMillis, TimeUnit.MILLISECONDS);
    }

}
