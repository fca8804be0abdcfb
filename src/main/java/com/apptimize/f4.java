package com.apptimize;

import java.util.List;

/**
 * Tells the experiments-processed listeners, on the main thread.
 */
class f4 extends Task {
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    f4(DataStore outer, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : listeners) {
            listener.onExperimentsProcessed();
            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }
}
