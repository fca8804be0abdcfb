/*
 * Lists the sampling states. Each state pairs a fixed int code with a fraction from 0 to 1, and
 * the two getters only read those pairs. NONE is the one state with a negative code, -1, and
 * ENABLED is the one with fraction 1.0.
 */
package com.apptimize;

/**
 * The sampling states of a device: the code that is persisted for each, and the share of devices sampled into it.
 * The code does not give these numbers; DEFERRED and RECORDING take a small share, a runtime developer device is
 * always ENABLED.
 */
enum SamplingState {
    DEFAULT(0, 0.0),
    NONE(-1, 0.0),
    ENABLED(1, 1.0),
    DISABLED(2, 0.0),
    DEFERRED(3, 0.01),
    RECORDING(4, 0.01);

    private final int value;
    private final double fraction;

    SamplingState(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    int getValue() {
        return value;
    }

    double getFraction() {
        return fraction;
    }
}
