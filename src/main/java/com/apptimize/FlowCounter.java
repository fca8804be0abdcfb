package com.apptimize;

/** Opaque-predicate flags of the obfuscated code: they stay false / 0. */
final class FlowCounter {
    static int count;

    private FlowCounter() {
    }
}
