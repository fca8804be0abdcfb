package com.apptimize;

/**
 * Where a new ConfigSnapshot comes from.
 */
enum SnapshotSource {
    /** Evaluated in this process. */
    THIS_PROCESS,
    /** Received from another process. */
    OTHER_PROCESS
}
