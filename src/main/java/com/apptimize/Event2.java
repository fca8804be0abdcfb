package com.apptimize;

class Event2 {
    // Opaque-predicate flag of the obfuscated code: always false.
    static boolean enabled;
}
