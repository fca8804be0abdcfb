/*
 * Routes the ConfigEvaluator's callbacks into DataStore: a remote event state runs x() then d(), a
 * local one goes to handleEventState with a first-load flag, and a snapshot change goes to
 * reconcileEnrollments.
 */
package com.apptimize;

/**
 * The DataStore's listener on the ConfigEvaluator: applies each new event state and reports each change of the
 * evaluated config.
 */
class StoreEvaluationListener implements EvaluationListener {
    final DataStore outer;
    // The first event state after the start belongs to no known config version
    private boolean firstLoad = true;

    StoreEvaluationListener(DataStore outer) {
        this.outer = outer;
    }

    @Override
    public void onRemoteEventState() {
        outer.x();
        outer.d();
    }

    @Override
    public void onEventState(EventState state) {
        boolean first;
        synchronized (this) {
            // Reading and clearing under the lock gives true to exactly one call, the first, even
            // when two event states arrive at once; the handling itself runs outside the lock.
            first = firstLoad;
            firstLoad = false;
        }
        DataStore.handleEventState(outer, first, state);
    }

    @Override
    public void onSnapshotChanged(ConfigSnapshot before, ConfigSnapshot after, SnapshotSource kind) {
        // The snapshot's source is not used: both kinds are reconciled alike.
        DataStore.reconcileEnrollments(outer, before, after);
    }
}
