/*
 * An immutable span in milliseconds; the dashboard connection takes both its open timeout and its
 * reconnect wait from it.
 */
package com.apptimize;

/**
 * The time the dashboard connection allows: how long an opening may take, and how long after a close the next
 * connection may open.
 */
class ApiDuration {
    private final long millis;

    ApiDuration(long millis) {
        this.millis = millis;
    }

    long getMillis() {
        return millis;
    }
}
