package com.apptimize;

/**
 * The store processed its experiments again: the layouts are applied again.
 */
class ExperimentListener implements ExperimentsChangedListener {
    final ViewTracker2 outer;

    ExperimentListener(ViewTracker2 outer) {
        this.outer = outer;
    }

    @Override
    public void onExperimentsChanged() {
        outer.scheduleRefresh();
    }
}
