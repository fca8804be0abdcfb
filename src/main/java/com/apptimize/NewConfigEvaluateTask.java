/*
 * Carries everything needed to apply one config, and applies it under the ConfigEvaluator's lock,
 * so storing and evaluating one config never interleaves with another doing the same. The
 * completion task runs after the lock is released, whether or not the config was applied.
 */
package com.apptimize;

import java.util.Set;

/**
 * Last step after the observers of a new config: stores it unless a newer one is stored, evaluates it, then runs the
 * completion task.
 */
class NewConfigEvaluateTask extends Task {
    private final ConfigEvaluator manager;
    private final int version;
    private final ExperimentState2 next;
    private final ExperimentsContainer container;
    private final EventState batch;
    private final Set<Long> ids;
    private final boolean full;
    private final ExperimentState attributes;
    private final Task done;

    NewConfigEvaluateTask(ConfigEvaluator manager, int version, ExperimentState2 next, ExperimentsContainer container, EventState batch, Set<Long> ids, boolean full, ExperimentState attributes, Task done) {
        this.manager = manager;
        this.version = version;
        this.next = next;
        this.container = container;
        this.batch = batch;
        this.ids = ids;
        this.full = full;
        this.attributes = attributes;
        this.done = done;
    }

    @Override
    public void run() {
        synchronized (manager) {
            final ExperimentState2 current = manager.f();
            // Applies when nothing is current or the current data's version is not newer. With
            // current version 5, this task's version 5 or 6 applies and version 4 is dropped;
            // equal versions re-apply.
            if (current == null || current.getData() == null || current.getData().getVersion() <= version) {
                manager.activeManager.setConfig(next);
                // The config is stored before it is evaluated, and both happen inside the same
                // lock.
                ConfigEvaluator.evaluate(manager, container, batch, next, ids, full, attributes);
            }
        }
        // done runs outside the lock, so it can take other locks or call back into the manager
        // without holding this one.
        if (done != null) {
            done.run();
        }
    }
}
