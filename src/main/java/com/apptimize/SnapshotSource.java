package com.apptimize;

/**
 * Where a new ConfigSnapshot comes from.
 */
enum SnapshotSource {
    /** Evaluated in this process. */
    a,
    /** Received from another process. */
    b
}
