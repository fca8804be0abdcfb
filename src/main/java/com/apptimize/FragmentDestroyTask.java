/*
 * A task that removes the destroyed fragment's entry from the screen tracker's fragmentViews.
 * Because handles are equal by fragment identity, a new handle for the same fragment finds that
 * entry.
 */
package com.apptimize;

/**
 * A fragment was destroyed: its tracked view and screens are dropped.
 */
class FragmentDestroyTask extends Task {
    @Override
    public void run() {
        outer.fragmentViews.remove(fragment);
    }

    final ScreenTracker outer;
    final FragmentHandle fragment;

    FragmentDestroyTask(ScreenTracker screenTracker, FragmentHandle fragment) {
        this.outer = screenTracker;
        this.fragment = fragment;
    }
}
