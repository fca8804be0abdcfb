package com.apptimize;

/**
 * The DataStore's current targeting state, for those who evaluate conditions outside it.
 */
class sf implements ConfigProvider {
    final DataStore outer;

    sf(DataStore outer) {
        this.outer = outer;
    }

    @Override
    public ExperimentState getConfig() {
        return outer.r();
    }
}
