/*
 * Static-only holder of three boolean flags. The private constructor blocks instances.
 */
package com.apptimize;

/** Guard flags: they stay false / 0. */
final class Config {
    static boolean enabled;
    static boolean flag;
    static boolean verbose;

    private Config() {
    }
}
