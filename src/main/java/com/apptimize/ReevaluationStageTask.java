/*
 * Walks a list of ConfigStage observers through a chain of tasks. Each step gives its head the
 * config, together with a next step built from the tail. An empty list runs the final task.
 */
package com.apptimize;

/**
 * One step of the stages the current config passes before it is evaluated again: the head stage gets the config,
 * and the rest follow when it is done; after the last one the task runs.
 */
class ReevaluationStageTask extends Task {
    private final ListCursor<ConfigStage> observers;
    private final Task task;
    private final ExperimentsBase base;

    ReevaluationStageTask(ListCursor<ConfigStage> observers, Task task, ExperimentsBase base) {
        this.observers = observers;
        this.task = task;
        this.base = base;
    }

    @Override
    public void run() {
        if (observers.isEmpty()) {
            task.run();
            return;
        }
        final ConfigStage observer = observers.head();
        final Task next = ConfigEvaluator.createReevaluationStep(base, observers.tail(), task);
        // A null entry is skipped by running the next step directly.
        if (observer == null) {
            next.run();
            return;
        }
        // The observer decides when the next step runs; if it never runs it, the final task never
        // runs.
        observer.beforeReevaluation(base, next);
    }
}
