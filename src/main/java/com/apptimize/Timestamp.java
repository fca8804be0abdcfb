/*
 * Static helper returning the current wall-clock time in milliseconds since the epoch.
 */
package com.apptimize;

/**
 * The time sent to the dashboard.
 */
final class Timestamp {
    private Timestamp() {
    }

    /** Wall-clock time, ms. */
    static long now() {
        return System.currentTimeMillis();
    }
}
