/*
 * Finishes handling an object's view. It first drops the object from the tracker's objectViews. If
 * filtering is off or the object is marked tracked, it attaches listeners to the object's view.
 * Otherwise, or when guardFlag is non-zero, it looks up the object's screens and attaches
 * listeners to root with no view.
 */
package com.apptimize;

import android.view.View;

class ObjectViewTask extends Task {
    @Override
    public void run() {
        outer.objectViews.remove(fragment);
        Boolean tracked = outer.trackedStates.get(fragment);
        // A missing trackedStates entry counts as untracked: with the filter on, only an explicit
        // true passes.
        if (!outer.filterEnabled || tracked != null && tracked) {
            outer.attachListeners(outer.getObjectView(fragment, root, pageAdapterPosition), root);
            if (ScreenTracker.guardFlag == 0) {
                return;
            }
        }
        outer.getObjectScreens(fragment, pageAdapterPosition);
        outer.attachListeners(null, root);
    }

    final Object fragment;
    final View root;
    final Integer pageAdapterPosition;

    ObjectViewTask(ScreenTracker screenTracker, Object fragment, View root, Integer pageAdapterPosition) {
        this.outer = screenTracker;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    final ScreenTracker outer;
}
