/*
 * Captures everything one evaluation of a stored config needs and, when run, passes it to
 * ConfigEvaluator.evaluateUnlessNewerStored before running the optional completion task.
 */
package com.apptimize;

import java.util.Set;

/**
 * Last step after the observers of a stored config: evaluates it, then runs the completion task.
 */
class StoredConfigEvaluateTask extends Task {
    private final ConfigEvaluator manager;
    private final ExperimentsBase base;
    private final EventState batch;
    private final ExperimentState2 config;
    private final Set<Long> ids;
    private final boolean full;
    private final ExperimentState attributes;
    private final Task done;

    StoredConfigEvaluateTask(ConfigEvaluator manager, ExperimentsBase base, EventState batch, ExperimentState2 config, Set<Long> ids, boolean full, ExperimentState attributes, Task done) {
        this.manager = manager;
        this.base = base;
        this.batch = batch;
        this.config = config;
        this.ids = ids;
        this.full = full;
        this.attributes = attributes;
        this.done = done;
    }

    @Override
    public void run() {
        // The completion task follows whether or not an evaluation took place; if this call
        // throws, done is skipped.
        ConfigEvaluator.evaluateUnlessNewerStored(manager, base, batch, config, ids, full, attributes);
        // A null done means nothing follows.
        if (done != null) {
            done.run();
        }
    }
}
