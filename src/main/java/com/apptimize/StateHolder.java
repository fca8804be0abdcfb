/*
 * A lazily created, process-wide handler thread: the first getInstance builds and starts it, later
 * calls return the same one.
 */
package com.apptimize;

import android.os.HandlerThread;

/**
 * The thread whose looper handles the process-sync messages of this process.
 */
final class StateHolder extends HandlerThread {
    private static StateHolder instance;

    private StateHolder() {
        super(StateHolder.class.getSimpleName());
        // A daemon thread does not keep the JVM alive on its own.
        setDaemon(true);
    }

    /**
     * Synchronized so two first callers cannot create and start two threads; the thread is started
     * before it is returned, so callers can ask it for its looper.
     */
    static synchronized StateHolder getInstance() {
        if (instance == null) {
            instance = new StateHolder();
            instance.start();
        }
        return instance;
    }
}
