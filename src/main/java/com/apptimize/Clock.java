/*
 * Wraps wall-clock time, boot-relative time and pool submission in overridable instance methods.
 * fromNow and elapsedSince are built on now, so they follow wall-clock jumps.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

/**
 * The SDK's clocks, in milliseconds, and its hand-off of tasks to a pool.
 */
class Clock {
    long now() {
        return System.currentTimeMillis();
    }

    /** Time since boot, which does not jump when the wall clock is set. */
    long realtime() {
        return android.os.SystemClock.elapsedRealtime();
    }

    /** The time that lies delayMillis from now. */
    long fromNow(long delayMillis) {
        return now() + delayMillis;
    }

    /** Milliseconds since start. */
    long elapsedSince(long start) {
        return now() - start;
    }

    void post(ExecutorService pool, Task task) {
        pool.submit(task);
    }
}
