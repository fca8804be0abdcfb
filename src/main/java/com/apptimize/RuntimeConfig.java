package com.apptimize;

class RuntimeConfig {
    // Opaque-predicate flag of the obfuscated code: always false.
    static boolean flag;
}
