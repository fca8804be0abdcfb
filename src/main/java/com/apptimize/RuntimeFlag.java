/*
 * Holds a single static boolean in a holder class whose private constructor blocks instances.
 */
package com.apptimize;

/** Guard flags: they stay false / 0. */
final class RuntimeFlag {
    static boolean value;

    private RuntimeFlag() {
    }
}
