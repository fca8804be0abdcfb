package com.apptimize;

/** Opaque-predicate flags of the obfuscated code: they stay false / 0. */
final class RuntimeSwitch {
    static boolean enabled;

    private RuntimeSwitch() {
    }
}
