/*
 * Publishes the running thread into the scheduler's fields before counting down. Because actions
 * before countDown happen-before the return of the latch's await, the starter sees thread and
 * currentThreadId set once it resumes.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

/**
 * Body of TaskScheduler's worker thread: makes the thread the scheduler's worker, releases the starter, then runs
 * the queued tasks. It does not take the scheduler's lock before the count-down: the starter holds it while it waits.
 */
class LatchRunnable implements Runnable {
    final TaskScheduler scheduler;
    final CountDownLatch latch;

    LatchRunnable(TaskScheduler scheduler, CountDownLatch latch) {
        this.scheduler = scheduler;
        this.latch = latch;
    }

    @Override
    public void run() {
        scheduler.thread = Thread.currentThread();
        scheduler.currentThreadId = Thread.currentThread().getId();
        latch.countDown();
        // Runs on the worker thread after the starter is released; the thread ends when
        // drainPending returns.
        scheduler.drainPending();
    }
}
