/*
 * Adapts a Task to Runnable for posting; run calls the task on whatever thread executes it and
 * does no thread check of its own.
 */
package com.apptimize;

/**
 * Runs a task where it is posted (the main thread's handler, or a background pool where there is no main looper).
 */
class MainThreadRunnable implements Runnable {
    final Task task;

    MainThreadRunnable(Task task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
