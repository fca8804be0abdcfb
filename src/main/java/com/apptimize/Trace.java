/*
 * Static mark writes a label only while a tracer is installed. The run hooks write the task's
 * string form, or an empty line after a run, all as verbose log lines.
 */
package com.apptimize;

import java.io.Flushable;

/**
 * Debug tracer. The static tracer is null while tracing is off.
 */
class Trace {
    static final String TAG = Trace.class.getSimpleName();
    static volatile Trace tracer;

    Flushable primaryStream;
    Flushable secondaryStream;
    volatile boolean flushPending;

    static void mark(String label) {
        // The volatile field is read once, so a concurrent reset to null between the check and the
        // call can't cause a NullPointerException.
        Trace current = tracer;
        if (current != null) {
            current.write(label);
        }
    }

    void beforeGuardedRun(Task task) {
        write(String.valueOf(task));
    }

    void beforeMainThreadRun(Task task) {
        write(String.valueOf(task));
    }

    void afterRun() {
        write("");
    }

    void write(String line) {
        Log.verbose(TAG, line);
    }
}
