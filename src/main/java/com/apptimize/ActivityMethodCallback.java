/*
 * Forwards each intercepted call to the shared ActivityTracker: first the target's state, then its
 * lifecycle.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class ActivityMethodCallback extends MethodCallback {
    final ActivityTracker activityTracker;

    ActivityMethodCallback(ActivityTracker activityTracker) {
        this.activityTracker = activityTracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        activityTracker.onActivityState(target);
        // args[0] must be an Activity, or this cast throws ClassCastException.
        activityTracker.onActivityLifecycle(target, (Activity) args[0]);
    }
}
