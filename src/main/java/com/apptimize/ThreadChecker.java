/*
 * Logs a debug line whenever checkThread is called on the main thread; it never throws, so the
 * caller carries on.
 */
package com.apptimize;

/**
 * Debug check of the thread that calls a part which touches the database: it notes calls made on the main thread.
 */
final class ThreadChecker {
    private static final String TAG = ThreadChecker.class.getSimpleName();

    void checkThread() {
        if (DeviceUtils.isOnMainThread()) {
            Log.debug(TAG, "");
        }
    }
}
