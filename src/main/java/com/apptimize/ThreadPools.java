/*
 * Holds three static executors created once when the class loads, all built with a factory that
 * marks every new thread as a daemon.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's shared executors (daemon threads, so that they never keep the app's process alive).
 */
final class ThreadPools {
    private static final ThreadFactory DAEMON = runnable -> {
        Thread thread = new Thread(runnable);
        // Daemon status must be set before the thread starts. Daemon threads don't hold the JVM
        // open, so queued work may never run when the process ends.
        thread.setDaemon(true);
        return thread;
    };

    /** Background work: callbacks, notifications, off-main-thread writes. */
    static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool(DAEMON);
    /** Pool behind the serial executors. */
    static final ExecutorService serialPool = Executors.newCachedThreadPool(DAEMON);
    /** One thread for delayed runs (Scheduler) and for ordered preference writes. */
    static final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor(DAEMON);

    /**
     * Private, so no instance is ever made.
     */
    private ThreadPools() {
    }
}
