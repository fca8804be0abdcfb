/*
 * Resets the StackWatcher's per-thread stack map when debugging changes, under the watcher's own
 * monitor.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Told by RuntimeContext when the debugging state changes: drops the stacks the StackWatcher kept.
 */
class StackListener {
    final StackWatcher watcher;

    StackListener(StackWatcher watcher) {
        this.watcher = watcher;
    }

    void onDebuggingChanged() {
        // Locking the watcher makes the swap exclusive with other code holding the same monitor;
        // the map is replaced, not cleared, so a reference taken earlier still holds the old
        // stacks.
        synchronized (watcher) {
            watcher.threadStacks = new HashMap<Thread, StackTraceElement[]>();
        }
    }
}
