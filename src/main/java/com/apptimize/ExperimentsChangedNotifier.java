/*
 * A task that, when run, calls onExperimentsChanged on each listener in the DataStore's r
 * collection, in its iteration order.
 */
package com.apptimize;

/**
 * Tells the DataStore's experiment listeners that the experiments were processed again.
 */
class ExperimentsChangedNotifier extends Task {
    final DataStore outer;

    ExperimentsChangedNotifier(DataStore outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        for (ExperimentsChangedListener listener : outer.r) {
            listener.onExperimentsChanged();
            // Checked after each call, so the current listener always finishes before the loop
            // stops.
            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }
}
