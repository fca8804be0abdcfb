/*
 * Non-instantiable holder of one static int counter that is read as a guard.
 */
package com.apptimize;

/** Guard flags: they stay false / 0. */
final class FlowCounter {
    static int count;

    private FlowCounter() {
    }
}
