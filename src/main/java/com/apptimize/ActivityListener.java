package com.apptimize;

import android.app.Activity;

class ActivityListener extends ActivityCallbacks {
    final PageCaptureTask hookSet;
    ActivityListener(PageCaptureTask hookSet) {
        this.hookSet = hookSet;
    }

    @Override
    public void onActivity(Activity activity) {
        this.hookSet.tracker.onActivity(activity);
    }
}
