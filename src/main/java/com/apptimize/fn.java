package com.apptimize;

/**
 * Completion of {@link DataStore#refresh()}.
 */
class fn extends Task {
    final DataStore outer;

    fn(DataStore outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        Log.debug(DataStore.n, "");
    }
}
