package com.apptimize;

import android.app.Activity;

/**
 * Hears that a screen object (a fragment or a page) attached to an activity.
 */
interface ActivityTracker {
    /** The object attaches anew: what was known of its activity no longer holds. */
    void onActivityState(Object target);

    /** The object belongs to the activity. */
    void onActivityLifecycle(Object target, Activity activity);
}
