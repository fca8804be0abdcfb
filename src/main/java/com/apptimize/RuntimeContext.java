/*
 * Holds the clock, reporter and agent given at construction, plus its own scheduler factory,
 * thread checker and listener list. The debugging flag and the store are volatile, so either may
 * be set from any thread. setDebugging writes the flag before notifying, so each listener reads
 * the new value. getConfigSnapshot reads the store once into a local, so a concurrent setStore
 * cannot make the null check and the call see different stores.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's runtime services, handed to the parts that need them.
 */
public class RuntimeContext {
    // Guard value: always 0.
    static int mode;

    private final Clock clock;
    private final ReportQueue reporter;
    private final ApptimizeAgent agent;
    private final SchedulerFactory schedulerFactory = new SchedulerFactory();
    private final ThreadChecker threadChecker = new ThreadChecker();
    /**
     * Copy-on-write lets setDebugging iterate while other threads register, without locking; a
     * listener added during a change may miss that change.
     */
    private final List<StackListener> stackListeners = new CopyOnWriteArrayList<StackListener>();
    private volatile boolean debugging;
    private volatile DataStore store;

    public RuntimeContext(Clock clock, ReportQueue reporter, ApptimizeAgent agent) {
        this.clock = clock;
        this.reporter = reporter;
        this.agent = agent;
    }

    Clock clock() {
        return clock;
    }

    /** Where diagnostics go. */
    ReportQueue getReporter() {
        return reporter;
    }

    /** The process agent: tells whether this process owns the SDK's state. */
    ApptimizeAgent getSettings() {
        return agent;
    }

    /** Makes the schedulers of delayed runs (the coalesced saves of SettingsStore). */
    SchedulerFactory getSchedulerFactory() {
        return schedulerFactory;
    }

    ThreadChecker getThreadChecker() {
        return threadChecker;
    }

    /** Whether the SDK runs in debug mode (its setup sets it). */
    boolean isDebugging() {
        return debugging;
    }

    void setDebugging(boolean debugging) {
        this.debugging = debugging;
        // Listeners are told on every call, even when the value did not change.
        for (StackListener listener : stackListeners) {
            listener.onDebuggingChanged();
        }
    }

    /** The listener hears each change of the debugging state. */
    void register(StackListener listener) {
        stackListeners.add(listener);
    }

    /** The DataStore whose evaluated config getConfigSnapshot gives; set once the store is built. */
    void setStore(DataStore store) {
        this.store = store;
    }

    /** The evaluated config of the current user, or null before the DataStore is built or has one. */
    ConfigSnapshot getConfigSnapshot() {
        DataStore current = store;
        return current == null ? null : current.A();
    }
}
