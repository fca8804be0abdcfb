package com.apptimize;

/**
 * Listener of p0: told when the event state or the evaluated config changes.
 */
interface h1 {
    /** Another process announced a new event state. */
    void onRemoteEventState();

    /** A new event state was built by an evaluation. */
    void onEventState(EventState state);

    /** The evaluated config changed from before to after (either may be null). */
    void onSnapshotChanged(ConfigSnapshot before, ConfigSnapshot after, s7 kind);
}
