/*
 * A Task that runs the given completion task, if there is one, when it runs itself.
 */
package com.apptimize;

/**
 * Last step after the observers of a stored state that holds no experiments: runs the completion task.
 */
class EmptyStateDoneTask extends Task {
    private final Task done;

    EmptyStateDoneTask(ConfigEvaluator manager, Task done) {
        this.done = done;
    }

    @Override
    public void run() {
        // A null completion is allowed, and the task then does nothing.
        if (done != null) {
            done.run();
        }
    }
}
