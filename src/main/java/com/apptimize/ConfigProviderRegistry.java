/*
 * Receives the ConfigProvider that DataStore.a(registry) builds from its own state.
 */
package com.apptimize;

/**
 * Takes the source of the current targeting state (the DataStore's, see {@link DataStore#a(ConfigProviderRegistry)}).
 */
interface ConfigProviderRegistry {
    void register(ConfigProvider provider);
}
