/*
 * No-argument queries with no state of their own; each implementation decides both answers.
 */
package com.apptimize;

/**
 * Tells whether the app may be in developer mode, and whether it is at run time.
 */
interface DeveloperModeCheck {
    boolean isDeveloperMode();

    boolean isRuntimeDeveloperMode();
}
