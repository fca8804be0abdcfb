package com.apptimize;

/** Opaque-predicate flags of the obfuscated code: they stay false / 0. */
final class RuntimeFlags {
    static boolean enabled;
    static boolean state;

    private RuntimeFlags() {
    }
}
