/*
 * Implementers receive the app-wide background event separately from the per-activity resume and
 * pause pair, which carry the activity concerned.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hears the app's lifecycle: the app going to the background, and activities resumed and paused.
 */
interface LifecycleListener {
    void onAppBackground();

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);
}
