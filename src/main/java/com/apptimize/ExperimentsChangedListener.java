/*
 * Callback that ExperimentsChangedNotifier calls on each listener after the experiments are
 * processed again.
 */
package com.apptimize;

/**
 * Hears that the experiments were processed again.
 */
interface ExperimentsChangedListener {
    void onExperimentsChanged();
}
