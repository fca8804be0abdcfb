/*
 * Runs one numbered batch from TaskBatcher: it removes the batch's task list from outer.batches
 * and runs the tasks in list order on the calling thread. A null result from the removal means
 * there is nothing to run.
 */
package com.apptimize;

import java.util.List;

class BatchRunnable extends Task {
    @Override
    public void run() {
        int guard = TaskBatcher.loopGuard;
        List<Task> batch = outer.batches.remove(batchNumber);
        if (batch != null) {
            for (Task runnable : batch) {
                runnable.run();
                if (guard != 0) {
                    break;
                }
            }
        }
    }

    final int batchNumber;

    BatchRunnable(TaskBatcher batcher, int batchNumber) {
        this.outer = batcher;
        this.batchNumber = batchNumber;
    }

    final TaskBatcher outer;
}
