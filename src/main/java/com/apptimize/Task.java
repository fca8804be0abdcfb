/*
 * Abstract runnable base for the SDK's work units, with three static boolean fields.
 */
package com.apptimize;

/**
 * A unit of work run by the SDK's executors, handlers and threads.
 */
public abstract class Task implements Runnable {
    // Guard flags: always false.
    static boolean enabled;
    static boolean active;
    static boolean flag;
}
