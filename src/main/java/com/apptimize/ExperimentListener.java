/*
 * Forwards the store's change notice to its ScreenTracker by asking it to scheduleRefresh; it
 * keeps no state of its own.
 */
package com.apptimize;

/**
 * The store processed its experiments again: the layouts are applied again.
 */
class ExperimentListener implements ExperimentsChangedListener {
    final ScreenTracker outer;

    ExperimentListener(ScreenTracker outer) {
        this.outer = outer;
    }

    @Override
    public void onExperimentsChanged() {
        outer.scheduleRefresh();
    }
}
