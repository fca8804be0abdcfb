/*
 * Non-instantiable holder of one static int mode that is read as a guard.
 */
package com.apptimize;

/** Guard flags: they stay false / 0. */
final class HookState {
    static int mode;

    private HookState() {
    }
}
