/*
 * Logging helpers for debug checks. The check methods log only when a value breaks their rule: a
 * null list or a null element, a negative long, or a null object. The trace and log methods always
 * write a verbose line. None of them returns a result or throws.
 */
package com.apptimize;

import java.util.List;

/**
 * Debug-only consistency checks: each logs what it finds and never throws.
 */
final class Assertions {
    private static final String TAG = Assertions.class.getSimpleName();

    private Assertions() {
    }

    static void check(String message, List<?> values) {
        if (values == null || values.contains(null)) {
            Log.debug(TAG, message);
        }
    }

    static void checkLong(String message, long value) {
        if (value < 0) {
            Log.debug(TAG, message + value);
        }
    }

    static void checkNullable(String message, Object value) {
        if (value == null) {
            Log.debug(TAG, message);
        }
    }

    static void trace(String message) {
        Log.verbose(TAG, message);
    }

    static void record(String message) {
        Log.verbose(TAG, message);
    }

    static void logView(String message, Object view) {
        Log.verbose(TAG, message + view);
    }

    static void logChange(String message, Object change) {
        Log.verbose(TAG, message + change);
    }
}
