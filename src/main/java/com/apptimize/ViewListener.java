/*
 * A touch listener that turns a press on the view into the tracker's start actions and a release
 * or cancel into its end actions.
 */
package com.apptimize;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hears the touches of a tracked view: a press starts the node's actions, a release or cancel ends them.
 * It never consumes the touch.
 */
class ViewListener implements View.OnTouchListener {
    final ViewTracker tracker;

    /**
     * The view is accepted but not stored.
     */
    ViewListener(ViewTracker tracker, View view) {
        this.tracker = tracker;
    }

    boolean hasActions() {
        return tracker.hasActions();
    }

    @Override
    public boolean onTouch(View touched, MotionEvent event) {
        // getActionMasked strips the pointer index, so extra pointers and moves fall to the
        // default branch.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracker.applyStartActions();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracker.applyEndActions();
                break;
            default:
                break;
        }
        // Returning false leaves the touch to the view's own handling.
        return false;
    }
}
