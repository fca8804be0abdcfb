/*
 * Every helper funnels into print. print drops anything below the shared level, appends a
 * throwable's stack trace on a new line, and offers the text to the current SdkInitializer before
 * falling back to android.util.Log.println. The many aliases only pick one of the priorities
 * VERBOSE, DEBUG, INFO, WARN, ERROR or ASSERT. levelOf and priorityOf translate between those
 * priorities and ApptimizeOptions.LogLevel by their offset from VERBOSE.
 */
package com.apptimize;

/**
 * The SDK's logger: static (tag, message[, throwable]) calls over android.util.Log, printed from the set level up.
 */
final class Log {
    // Guard flag: always false.
    static boolean enabled;

    /** Lowest android.util.Log priority that is printed. */
    static volatile int level = android.util.Log.INFO;

    private Log() {
    }

    static void print(int priority, String tag, String message, Throwable throwable) {
        // Example: with level at INFO (4), a DEBUG (3) call returns here and reaches neither the
        // initializer nor logcat, while a WARN (5) call goes on.
        if (priority < level) {
            return;
        }
        // The stack trace is built only for messages that pass the level check, so filtered calls
        // do no formatting.
        String text = throwable == null ? message : message + '\n' + android.util.Log.getStackTraceString(throwable);
        // while the SDK is suppressed, its initializer prints the line with its prefix
        SdkInitializer guard = SdkInitializer.current;
        // current is read once into guard, so a concurrent reset to null between the check and the
        // call can't throw. When log returns true, the initializer has taken the line and logcat
        // gets nothing.
        if (guard != null && guard.log(levelOf(priority), tag, text)) {
            return;
        }
        android.util.Log.println(priority, tag, text);
    }

    /** The options' level of an android.util.Log priority (VERBOSE 2 … ERROR 6; ASSERT counts as ERROR). */
    static ApptimizeOptions.LogLevel levelOf(int priority) {
        // Subtracting VERBOSE (2) turns a priority into an ordinal, so INFO (4) gives index 2. The
        // clamp keeps out-of-range priorities in bounds: below VERBOSE maps to the first constant,
        // and past the last constant maps to the last one.
        ApptimizeOptions.LogLevel[] levels = ApptimizeOptions.LogLevel.values();
        return levels[Math.max(0, Math.min(levels.length - 1, priority - android.util.Log.VERBOSE))];
    }

    /** The android.util.Log priority of an options' level. */
    static int priorityOf(ApptimizeOptions.LogLevel level) {
        // The inverse of levelOf for values in range: ordinal 0 gives VERBOSE (2), and ordinal 3
        // gives 5. No clamp is applied, so the result is always VERBOSE plus the ordinal.
        return android.util.Log.VERBOSE + level.ordinal();
    }

    static void verbose(String tag, String message) {
        print(android.util.Log.VERBOSE, tag, message, null);
    }

    static void verbose(String tag, String message, Throwable throwable) {
        print(android.util.Log.VERBOSE, tag, message, throwable);
    }

    static void debug(String tag, String message) {
        print(android.util.Log.DEBUG, tag, message, null);
    }

    static void debug(String tag, String message, Throwable throwable) {
        print(android.util.Log.DEBUG, tag, message, throwable);
    }

    static void debugMessage(String tag, String message) {
        debug(tag, message);
    }

    static void info(String tag, String message) {
        print(android.util.Log.INFO, tag, message, null);
    }

    static void info(String tag, String message, Throwable throwable) {
        print(android.util.Log.INFO, tag, message, throwable);
    }

    /**
     * detail, notice and the other one-line aliases add nothing but a name; each passes straight
     * to one of the priority methods.
     */
    static void detail(String tag, String message) {
        info(tag, message);
    }

    static void notice(String tag, String message) {
        info(tag, message);
    }

    static void warn(String tag, String message) {
        print(android.util.Log.WARN, tag, message, null);
    }

    static void warn(String tag, String message, Throwable throwable) {
        print(android.util.Log.WARN, tag, message, throwable);
    }

    static void warning(String tag, String message, Throwable throwable) {
        warn(tag, message, throwable);
    }

    static void warningMessage(String tag, String message) {
        warn(tag, message);
    }

    static void alert(String tag, String message) {
        warn(tag, message);
    }

    static void error(String tag, String message) {
        print(android.util.Log.ERROR, tag, message, null);
    }

    static void error(String tag, String message, Throwable throwable) {
        print(android.util.Log.ERROR, tag, message, throwable);
    }

    static void failure(String tag, String message) {
        error(tag, message);
    }

    static void logError(String tag, String message) {
        error(tag, message);
    }

    static void severe(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    static void exception(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    static void logException(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    /**
     * critical uses ASSERT (7), the highest priority, so it prints unless level is set above 7.
     */
    static void critical(String tag, String message) {
        print(android.util.Log.ASSERT, tag, message, null);
    }

    static void critical(String tag, String message, Throwable throwable) {
        print(android.util.Log.ASSERT, tag, message, throwable);
    }
}
