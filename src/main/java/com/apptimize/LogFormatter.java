/*
 * Two static helpers: buildKey joins a prefix, an optional qualifier and a name into one key, and
 * format hands a key to Flags for display.
 */
package com.apptimize;

/**
 * Builds the keys the config gives values under, and shows them in log messages.
 */
final class LogFormatter {
    private LogFormatter() {
    }

    /** The key of a name: its kind's prefix, then the qualifier (if any), then the name. */
    static String buildKey(String prefix, String qualifier, String name) {
        // A null qualifier drops both the qualifier and its separator, so the key is just prefix
        // plus name.
        if (qualifier == null) {
            return prefix + name;
        }
        return prefix + qualifier + "" + name;
    }

    static String format(String key) {
        return Flags.format(key);
    }
}
