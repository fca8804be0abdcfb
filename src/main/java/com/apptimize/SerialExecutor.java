/*
 * Queues tasks and keeps at most one drain job on the pool. The running flag, guarded by the
 * object's lock, records whether a drain job has been submitted and not yet finished.
 */
package com.apptimize;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;

/**
 * Runs tasks one at a time, in the order they were given, on a shared pool.
 */
class SerialExecutor {
    private final ExecutorService pool;
    private final Queue<Task> pending = new LinkedList<>();
    private boolean running = false;

    SerialExecutor(ExecutorService pool) {
        this.pool = pool;
    }

    void execute(Task task) {
        synchronized (this) {
            pending.add(task);
            // A drain is already active and will pick this task up, because it keeps polling until
            // the queue is empty.
            if (running) {
                return;
            }
            running = true;
        }
        pool.submit(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        });
    }

    private void drain() {
        while (true) {
            Task next;
            synchronized (this) {
                next = pending.poll();
                // running is cleared in the same locked step that finds the queue empty. A
                // concurrent execute therefore either has its task polled by this drain or starts
                // a new drain.
                if (next == null) {
                    running = false;
                    return;
                }
            }
            // Runs outside the lock, so execute can keep queueing tasks while one runs.
            DebugLog.execute(DataStore.n, next);
        }
    }
}
