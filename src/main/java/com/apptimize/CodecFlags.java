/*
 * One static boolean, false unless some code sets it.
 */
package com.apptimize;

/** Guard flags: they stay false / 0. */
final class CodecFlags {
    static boolean enabled;

    private CodecFlags() {
    }
}
