/*
 * Carries a before and an after ConfigSnapshot with their source, and when run gives all three to
 * each of the evaluator's listeners in list order.
 */
package com.apptimize;

/**
 * Tells the ConfigEvaluator's listeners that the evaluated config changed.
 */
class SnapshotChangeNotifyTask extends Task {
    private final ConfigEvaluator manager;
    private final ConfigSnapshot before;
    private final ConfigSnapshot after;
    private final SnapshotSource kind;

    SnapshotChangeNotifyTask(ConfigEvaluator manager, ConfigSnapshot before, ConfigSnapshot after, SnapshotSource kind) {
        this.manager = manager;
        this.before = before;
        this.after = after;
        this.kind = kind;
    }

    @Override
    public void run() {
        for (EvaluationListener listener : manager.listeners) {
            listener.onSnapshotChanged(before, after, kind);
            // Checked after each listener, so once the flag is set the remaining listeners are
            // skipped; the first listener in the list is told whatever the flag.
            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }
}
