/*
 * Chains asynchronous stages. Each task hands its head stage a continuation built from the
 * cursor's tail, and the stage calls that continuation when it is ready. The stages therefore run
 * strictly one after another, and the final task runs once every stage has continued.
 */
package com.apptimize;

/**
 * One step of the stages a new config passes: the head stage gets the config, and the rest follow when it is done;
 * after the last one the task runs.
 */
class NewConfigStageTask extends Task {
    private final ListCursor<ConfigStage> observers;
    private final Task task;
    private final ExperimentsBase base;

    NewConfigStageTask(ListCursor<ConfigStage> observers, Task task, ExperimentsBase base) {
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
        final Task next = ConfigEvaluator.newConfigStep(base, observers.tail(), task);
        // A null stage slot is skipped by running the continuation directly.
        if (observer == null) {
            next.run();
            return;
        }
        // If a stage never runs next, the remaining stages and the final task never run either.
        observer.beforeNewConfig(base, next);
    }
}
