package com.apptimize;

/**
 * A unit of work run by the SDK's executors, handlers and threads.
 */
public abstract class Task implements Runnable {
    // Opaque-predicate flags of the obfuscated code: always false.
    static boolean enabled;
    static boolean active;
    static boolean flag;
}
