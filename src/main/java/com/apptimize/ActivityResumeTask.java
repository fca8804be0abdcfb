/*
 * Replays creation and then resumption of one activity through a lifecycle callbacks wrapper when
 * run as a task, with null as the saved instance state.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeTask extends Task
{

    @Override
    public void run()
    {
        wrapper.onActivityCreated(activity, null);
        wrapper.onActivityResumed(activity);
    }

    final LifecycleCallbacksWrapper wrapper;
    final SdkManager outer;
    final Activity activity;

    ActivityResumeTask(SdkManager sdkmanager, LifecycleCallbacksWrapper callbackswrapper, Activity activity1)
    {
        super();
        outer = sdkmanager;
        wrapper = callbackswrapper;
        activity = activity1;
    }
}
