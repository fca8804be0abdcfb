package com.apptimize;

/**
 * Tells the DataStore's experiment listeners that the experiments were processed again.
 */
class fz extends Task {
    final DataStore outer;

    fz(DataStore outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        for (rx listener : outer.r) {
            listener.onExperimentsChanged();
            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }
}
