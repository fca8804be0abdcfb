/*
 * A daemon thread that posts a ping to the main looper and sleeps one period. If the ping has not
 * run by then, it reports one thread dump, then keeps sleeping until the ping runs before posting
 * the next. shutdown only clears the running flag, so the loop ends after its current sleep.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Pings the main thread once per period. When a ping has not run after a period, the main thread is stalled:
 * a thread dump is reported once for that stall, through LifecycleWatchdog.config.
 */
class WatchdogThread extends Thread {
    final LifecycleWatchdog watchdog;
    private final long periodMs;
    private volatile boolean running = true;
    private volatile boolean answered;
    /**
     * Runs on the main thread; answered is volatile, so the watchdog thread sees the write.
     */
    private final Runnable ping = () -> answered = true;

    WatchdogThread(LifecycleWatchdog watchdog, long periodMs) {
        this.watchdog = watchdog;
        this.periodMs = periodMs;
        // As a daemon, this thread does not keep the process alive.
        setDaemon(true);
    }

    void shutdown() {
        running = false;
    }

    @Override
    public void run() {
        Looper mainLooper = Looper.getMainLooper();
        // With no main looper there is nothing to watch.
        if (mainLooper == null) {
            return;
        }
        Handler handler = new Handler(mainLooper);
        boolean waiting = false;
        boolean reported = false;
        while (running) {
            if (!waiting) {
                answered = false;
                waiting = true;
                // Each new ping clears reported, so each stall is reported once.
                reported = false;
                handler.post(ping);
            }
            try {
                Thread.sleep(periodMs);
            } catch (InterruptedException e) {
                // An interrupt skips the check and goes back to read running again.
                continue;
            }
            if (answered) {
                waiting = false;
            } else if (running && !reported) {
                // running is checked again so that a shutdown during the sleep makes no report;
                // reported then stops repeats until the ping runs.
                reported = true;
                report(mainLooper.getThread());
            }
        }
        // A ping still queued is removed when the loop ends.
        handler.removeCallbacks(ping);
    }

    private static void report(Thread mainThread) {
        ThreadDump dump = LifecycleWatchdog.captureThreads(blockedThreads(mainThread));
        LifecycleWatchdog.config.getReporter().warn(LifecycleWatchdog.tag, "", dump.toString());
    }

    /** The threads waiting for a monitor: the candidates of a deadlock. */
    private static Set<Long> blockedThreads(Thread mainThread) {
        Set<Long> ids = new HashSet<Long>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getState() == Thread.State.BLOCKED) {
                ids.add(thread.getId());
            }
        }
        // The main thread is added whenever it is blocked; the set ignores a duplicate id.
        if (mainThread.getState() == Thread.State.BLOCKED) {
            ids.add(mainThread.getId());
        }
        return ids;
    }
}
