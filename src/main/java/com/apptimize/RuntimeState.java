package com.apptimize;

/** Opaque-predicate flags of the obfuscated code: they stay false / 0. */
final class RuntimeState {
    static boolean stopLoops;

    private RuntimeState() {
    }
}
