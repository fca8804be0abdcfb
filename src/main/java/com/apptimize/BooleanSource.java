/*
 * Callers ask get each time, since the answer can differ between calls.
 */
package com.apptimize;

/**
 * Tells a yes or no that can change.
 */
interface BooleanSource {
    boolean get();
}
