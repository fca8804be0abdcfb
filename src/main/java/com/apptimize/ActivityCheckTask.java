package com.apptimize;

import android.app.Activity;

class ActivityCheckTask extends Task {
    @Override
    public void run() {
        DebugLog.execute(HookFactory.TAG, new ExpectedActivityCheck(this));
    }

    ActivityCheckTask(HookFactory factory, Activity activity) {
        this.outer = factory;
        this.expectedActivity = activity;
    }

    final HookFactory outer;
    final Activity expectedActivity;
}
