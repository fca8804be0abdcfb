/*
 * Declares ten abstract start-up steps and a steps method that wraps this instance in an
 * InitStepsTask. Subclasses supply the step bodies, and the task runs them.
 */
package com.apptimize;

/**
 * The SDK's start-up, in ten steps that InitStepsTask runs in order; the SDK's setup supplies the steps.
 */
abstract class Initializer {
    // Guard flag: always false.
    static boolean flag;

    abstract void prepare();

    abstract void configure();

    abstract void loadState();

    abstract void registerHandlers();

    abstract void restoreSession();

    abstract void connect();

    abstract void scheduleWork();

    abstract void applySettings();

    abstract void notifyListeners();

    abstract void finish();

    /** The task that runs the ten steps. */
    Task steps() {
        // Each call builds a new task over the same initializer.
        return new InitStepsTask(this);
    }
}
