/*
 * Non-instantiable holder of one static boolean that is read as a guard.
 */
package com.apptimize;

/** Guard flags: they stay false / 0. */
final class FlowToggle {
    static boolean flag;

    private FlowToggle() {
    }
}
