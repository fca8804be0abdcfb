/*
 * Groups tasks in lists keyed by batch number. runnerFor then returns a batch runner for a known
 * number, or an empty task otherwise.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers tasks under batch numbers; the tasks of one batch then run together, in order, as one task.
 */
class TaskBatcher {
    // Guard value: always 0.
    static int loopGuard;

    final Map<Integer, List<Task>> batches = Collections.synchronizedMap(new HashMap<Integer, List<Task>>());

    void add(int batchNumber, Task task) {
        // Lookup and insert run under the map's own lock, so two adders can't each make a list for
        // the same number and lose a task.
        synchronized (batches) {
            List<Task> batch = batches.get(batchNumber);
            if (batch == null) {
                batch = new ArrayList<Task>();
                batches.put(batchNumber, batch);
            }
            batch.add(task);
        }
    }

    /** A task that runs (once) the tasks gathered under the number, or does nothing when there are none. */
    Task runnerFor(int batchNumber) {
        return batches.containsKey(batchNumber) ? new BatchRunnable(this, batchNumber) : new EmptyTask(this);
    }
}
