package com.apptimize;

/**
 * Listener of the ConfigEvaluator: told when the event state or the evaluated config changes.
 */
interface EvaluationListener {
    /** Another process announced a new event state. */
    void onRemoteEventState();

    /** A new event state was built by an evaluation. */
    void onEventState(EventState state);

    /** The evaluated config changed from before to after (either may be null). */
    void onSnapshotChanged(ConfigSnapshot before, ConfigSnapshot after, SnapshotSource kind);
}
