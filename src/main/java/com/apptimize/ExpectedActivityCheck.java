/*
 * A task that compares the activity now in front, reached through the outer task's own outer
 * object, with the activity the outer task expects, and logs a debug line when they differ.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Logs when the activity the view work is for is not the one in front.
 */
class ExpectedActivityCheck extends Task {
    @Override
    public void run() {
        Activity current = outer.outer.getCurrentActivity();
        // Compares by identity; when there is no current activity nothing is logged.
        if (current != null && current != outer.expectedActivity) {
            Log.debug(UiDispatcher.TAG, "" + outer.expectedActivity + current);
        }
    }

    final ActivityCheckTask outer;

    ExpectedActivityCheck(ActivityCheckTask activityCheckTask) {
        this.outer = activityCheckTask;
    }
}
