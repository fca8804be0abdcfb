package com.apptimize;

/**
 * The DataStore's listener on p0: applies each new event state and reports each change of the evaluated config.
 */
class vs implements h1 {
    final DataStore outer;
    // The first event state after the start belongs to no known config version
    private boolean firstLoad = true;

    vs(DataStore outer) {
        this.outer = outer;
    }

    @Override
    public void onRemoteEventState() {
        outer.x();
        outer.d();
    }

    @Override
    public void onEventState(EventState state) {
        boolean first;
        synchronized (this) {
            first = firstLoad;
            firstLoad = false;
        }
        DataStore.access$100(outer, first, state);
    }

    @Override
    public void onSnapshotChanged(ConfigSnapshot before, ConfigSnapshot after, s7 kind) {
        DataStore.access$500(outer, before, after);
    }
}
