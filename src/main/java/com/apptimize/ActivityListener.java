/*
 * Forwards each activity callback it receives to the tracker held by the given capture task.
 */
package com.apptimize;

import android.app.Activity;

class ActivityListener extends ActivityCallbacks {
    final PageCaptureTask captureTask;
    ActivityListener(PageCaptureTask captureTask) {
        this.captureTask = captureTask;
    }

    @Override
    public void onActivity(Activity activity) {
        this.captureTask.tracker.onActivity(activity);
    }
}
