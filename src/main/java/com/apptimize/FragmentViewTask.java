package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * A fragment's view is ready: a fragment of a tracked activity gets its tracked view, built anew from the root;
 * any other only gets its screens. Either way the root's layouts and scrolls are followed.
 */
class FragmentViewTask extends Task {
    @Override
    public void run() {
        outer.fragmentViews.remove(fragment);
        Activity activity = fragment.getActivity();
        Boolean tracked = outer.trackedStates.get(fragment.getFragment());
        if (!outer.filterEnabled || tracked != null && tracked) {
            outer.attachListeners(outer.getFragmentView(activity, fragment, root), root);
            return;
        }
        outer.getFragmentScreens(activity, fragment);
        outer.attachListeners(null, root);
    }

    final ScreenTracker outer;
    final FragmentHandle fragment;
    final View root;

    FragmentViewTask(ScreenTracker screenTracker, FragmentHandle fragment, View root) {
        this.outer = screenTracker;
        this.fragment = fragment;
        this.root = root;
    }
}
