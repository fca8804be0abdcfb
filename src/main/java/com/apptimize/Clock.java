package com.apptimize;

/**
 * The SDK's wall clock, in milliseconds.
 */
class Clock {
    long now() {
        return System.currentTimeMillis();
    }

    /** The time that lies delayMillis from now. */
    long fromNow(long delayMillis) {
        return now() + delayMillis;
    }

    /** Milliseconds since start. */
    long elapsedSince(long start) {
        return now() - start;
    }
}
