/*
 * Two modes that TaskScheduler.dispatch chooses between; the enum carries no data or behaviour of
 * its own.
 */
package com.apptimize;

/**
 * How TaskScheduler.dispatch runs a task: on the calling thread under the scheduler's guard, or on the main thread.
 */
public enum DispatchMode {
    INLINE,
    MAIN_THREAD
}
