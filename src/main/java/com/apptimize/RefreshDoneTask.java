/*
 * Logs a debug line under the DataStore's tag when it runs.
 */
package com.apptimize;

/**
 * Completion of {@link DataStore#refresh()}.
 */
class RefreshDoneTask extends Task {
    RefreshDoneTask(DataStore outer) {
    }

    @Override
    public void run() {
        Log.debug(DataStore.n, "");
    }
}
