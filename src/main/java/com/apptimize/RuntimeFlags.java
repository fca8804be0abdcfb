/*
 * Holds two static booleans in a holder class whose private constructor blocks instances.
 */
package com.apptimize;

/** Guard flags: they stay false / 0. */
final class RuntimeFlags {
    static boolean enabled;
    static boolean state;

    private RuntimeFlags() {
    }
}
