/*
 * Holds a single shared instance, created when the class loads and returned by current; the
 * private constructor keeps it the only one.
 */
package com.apptimize;

/**
 * The environment whose attributes the dashboard is given (DataStore.getVariables): the one the app runs in.
 */
final class Environment {
    private static final Environment CURRENT = new Environment();

    private Environment() {
    }

    static Environment current() {
        return CURRENT;
    }
}
