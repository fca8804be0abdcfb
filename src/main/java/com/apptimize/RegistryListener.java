/*
 * Mostly forwards callbacks straight to the tracker. The only state kept here is the followed map,
 * which chooses between attaching listeners on an activity's first resume and updating its view on
 * later ones.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Takes the screens' lifecycle from the ListenerRegistry to ScreenTracker. A started activity's screens are reported
 * to the store (and released when it stops). A resumed activity is the one the view work is for, and its window is
 * followed from its first resume on: a tracked activity gets its tracked view, which each later resume links anew.
 */
class RegistryListener {
    final ScreenTracker tracker;
    // the activities whose window is followed; main thread only
    private final Map<Activity, Boolean> followed = new WeakHashMap<Activity, Boolean>();

    RegistryListener(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    /** The activity's screens are reported to the store. */
    void onActivityStarted(Activity activity) {
        // The screens are reported on every start, not just the first one.
        tracker.controller.updateScreens(tracker.getActivityScreens(activity));
    }

    /** The activity is in front: its view work runs, and its window is followed. */
    void onActivityResumed(Activity activity) {
        // The tracker is told of the resume before the view is looked up and before listeners are
        // attached or updated.
        tracker.onActivityStarted(activity);
        // view is null for an untracked activity; attachListeners still gets the decor view in
        // that case.
        TrackedView view = tracker.isActivityTracked(activity) ? tracker.getActivityView(activity) : null;
        // put returns null only for an activity not yet in the map, so listeners are attached once
        // per activity instance; the weak keys let finished activities drop out.
        if (followed.put(activity, Boolean.TRUE) == null) {
            tracker.attachListeners(view, activity.getWindow().getDecorView());
        } else if (view != null) {
            // A later resume of an untracked activity does nothing here.
            view.update(tracker.idGenerator);
        }
    }

    void onActivityPaused(Activity activity) {
        tracker.onActivityPaused(activity);
    }

    void onActivityStopped(Activity activity) {
        tracker.onActivityStopped(activity);
    }

    /** The object attaches anew: whether it was tracked is no longer known. */
    void onActivityState(Object object) {
        tracker.trackedStates.remove(object);
    }

    void onActivityLifecycle(Object object, Activity activity) {
        tracker.recordActivityState(object, activity);
    }

    void onFragmentViewReady(FragmentHandle fragment, View root) {
        tracker.onFragmentViewReady(fragment, root);
    }

    void onFragmentDestroyed(FragmentHandle fragment) {
        tracker.onFragmentDestroyed(fragment);
    }
}
