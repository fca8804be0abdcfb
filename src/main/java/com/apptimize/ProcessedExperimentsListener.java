/*
 * Answers each experiments-processed callback by calling getAndSet(true) on the shared Apptimize
 * flag, so only the call that finds it still false forwards.
 */
package com.apptimize;

/** Calls Apptimize.onExperimentsFirstProcessed() the first time experiments have been processed. */
class ProcessedExperimentsListener implements Apptimize.OnExperimentsProcessedListener {
    final ExperimentsManager manager;
    ProcessedExperimentsListener(ExperimentsManager manager) {
        this.manager = manager;
    }

    @Override
    public void onExperimentsProcessed() {
        boolean firstTime = !Apptimize.firstProcessingReported.getAndSet(true);
        if (firstTime) {
            Apptimize.onExperimentsFirstProcessed();
        }
    }
}
