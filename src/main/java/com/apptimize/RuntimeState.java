/*
 * Holds one static boolean in a holder class whose private constructor blocks instances.
 */
package com.apptimize;

/** Guard flag: when set, early returns are skipped and loops stop after one pass. It stays false. */
final class RuntimeState {
    static boolean stopLoops;

    private RuntimeState() {
    }
}
