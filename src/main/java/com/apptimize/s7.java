package com.apptimize;

/**
 * Where a new ConfigSnapshot comes from.
 */
enum s7 {
    /** Evaluated in this process. */
    a,
    /** Received from another process. */
    b
}
