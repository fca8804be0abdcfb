/*
 * Pairs a task with its scheduler and a volatile done flag that other threads can read without
 * locking; toString shows the task.
 */
package com.apptimize;

/**
 * A task queued for TaskScheduler's worker thread; done is set once it has run.
 */
class TaskEntry {
    final TaskScheduler scheduler;
    final Task message;
    volatile boolean done = false;

    TaskEntry(TaskScheduler scheduler, Task message) {
        this.scheduler = scheduler;
        this.message = message;
    }

    @Override
    public String toString() {
        return String.valueOf(message);
    }
}
