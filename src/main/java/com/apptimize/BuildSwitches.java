/*
 * Plain static booleans, not final, so any code in the package can change them; both default to
 * false.
 */
package com.apptimize;

/**
 * Static switches of the SDK's build (off unless set).
 */
final class BuildSwitches {
    /** Keep the legacy marker file in external storage rather than in the app's own directory. */
    static boolean useExternalDirectory;
    /** Check the call stack of each hooked binding call (CallStackChecker). */
    static boolean stackCheckEnabled;

    private BuildSwitches() {
    }
}
