/*
 * A task that calls each experiments-processed listener in list order and stops early once
 * RuntimeState.stopLoops is set.
 */
package com.apptimize;

import java.util.List;

/**
 * Tells the experiments-processed listeners, on the main thread.
 */
class ExperimentsProcessedNotifier extends Task {
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    ExperimentsProcessedNotifier(DataStore outer, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        // Only the listener list is stored, and it is the caller's list rather than a copy.
        this.listeners = listeners;
    }

    @Override
    public void run() {
        // A listener that throws ends the loop, so the listeners after it are not called.
        for (Apptimize.OnExperimentsProcessedListener listener : listeners) {
            listener.onExperimentsProcessed();
            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }
}
