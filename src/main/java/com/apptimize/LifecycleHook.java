package com.apptimize;

/**
 * A state that is saved through a SettingsStore and kept in step with the app's other processes.
 */
interface LifecycleHook {
    /** The version of the state: a checksum of its content. */
    long getVersion();

    /** Loads the state from the database. */
    void start();

    /** Asks for the state to be saved. */
    void requestSave();

    /** Called after the state has been written. */
    void onSaved();
}
