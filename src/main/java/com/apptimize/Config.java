package com.apptimize;

/** Opaque-predicate flags of the obfuscated code: they stay false / 0. */
final class Config {
    static boolean enabled;
    static boolean flag;
    static boolean verbose;

    private Config() {
    }
}
