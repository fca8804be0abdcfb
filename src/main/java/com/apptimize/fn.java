package com.apptimize;

/**
 * Completion of {@link DataStore#refresh()}.
 */
class fn extends Task {
    fn(DataStore outer) {
    }

    @Override
    public void run() {
        Log.debug(DataStore.n, "");
    }
}
