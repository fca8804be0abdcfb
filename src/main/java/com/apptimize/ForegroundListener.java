/*
 * Callback interface for two lifecycle events: the app leaving the foreground and an activity
 * resuming.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hears a Listener's lifecycle events: the app going to the background, and an activity resumed.
 */
public interface ForegroundListener {
    void onBackground();

    void onActivityResumed(Activity activity);
}
