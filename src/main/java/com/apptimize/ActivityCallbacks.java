/*
 * Work tied to the foreground activity: subclasses implement onActivity, and runWith calls it only
 * when the dispatcher has a live activity.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Work to do with the activity in front.
 */
abstract class ActivityCallbacks {
    public abstract void onActivity(Activity activity);

    /** Does the work with the dispatcher's activity in front, when there is one that is not finishing. */
    final void runWith(UiDispatcher dispatcher) {
        Activity activity = dispatcher.getCurrentActivity();
        // A null or finishing activity drops the work without retrying it, so onActivity never
        // sees a finishing activity.
        if (activity != null && !activity.isFinishing()) {
            onActivity(activity);
        }
    }
}
