/*
 * Sends debug lines to Log under this class's tag, and runs tasks through execute so that nothing
 * they throw reaches the caller.
 */
package com.apptimize;

/**
 * Debug-level log lines, and guarded runs of tasks that log what they throw.
 */
final class DebugLog {
    private static final String TAG = DebugLog.class.getSimpleName();

    private DebugLog() {
    }

    /** Runs the task; a Throwable it throws is logged under the tag, not passed on. */
    static void execute(String tag, Task task) {
        try {
            // Catching Throwable also swallows Errors such as OutOfMemoryError, and the caller
            // carries on as if the task had returned.
            task.run();
        } catch (Throwable throwable) {
            Log.error(tag, "", throwable);
        }
    }

    static void log(String message) {
        Log.debug(TAG, message);
    }

    static void log(String message, Object value) {
        // String concatenation prints a null value as the text null instead of throwing.
        Log.debug(TAG, message + value);
    }

    static void print(String message) {
        Log.debug(TAG, message);
    }
}
