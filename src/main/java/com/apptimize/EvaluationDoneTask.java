/*
 * A Task queued at the end of a reevaluation; it carries the latched event state and the caller's
 * completion, which runs afterwards.
 */
package com.apptimize;

/**
 * Completion of an evaluation: applies the event state that was latched before it, then runs the caller's completion.
 */
class EvaluationDoneTask extends Task {
    final DataStore outer;
    final EventState latchedUpdate;
    final Task completion;

    EvaluationDoneTask(DataStore outer, EventState latchedUpdate, Task completion) {
        this.outer = outer;
        this.latchedUpdate = latchedUpdate;
        this.completion = completion;
    }

    @Override
    public void run() {
        // finishReevaluation runs first, so the completion already sees the latched state applied.
        DataStore.finishReevaluation(outer, latchedUpdate);
        // A null completion is allowed and skipped.
        if (completion != null) {
            completion.run();
        }
    }
}
