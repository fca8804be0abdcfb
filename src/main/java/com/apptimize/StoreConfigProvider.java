/*
 * Exposes the result of DataStore's r() as a ConfigProvider, read again on every getConfig call.
 */
package com.apptimize;

/**
 * The DataStore's current targeting state, for those who evaluate conditions outside it.
 */
class StoreConfigProvider implements ConfigProvider {
    final DataStore outer;

    StoreConfigProvider(DataStore outer) {
        this.outer = outer;
    }

    @Override
    public ExperimentState getConfig() {
        return outer.r();
    }
}
