/*
 * A task that, when run, passes a new ExpectedActivityCheck built around itself, with its
 * dispatcher and expected activity, to DebugLog.execute under UiDispatcher's tag.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCheckTask extends Task {
    @Override
    public void run() {
        DebugLog.execute(UiDispatcher.TAG, new ExpectedActivityCheck(this));
    }

    ActivityCheckTask(UiDispatcher factory, Activity activity) {
        this.outer = factory;
        this.expectedActivity = activity;
    }

    final UiDispatcher outer;
    final Activity expectedActivity;
}
