/*
 * Pairs a task with a volatile done flag that other threads can read.
 */
package com.apptimize;

class BlockingTask {
    public Task task;
    public volatile boolean done = false;

    BlockingTask(Task config) {
        this.task = config;
    }
}
