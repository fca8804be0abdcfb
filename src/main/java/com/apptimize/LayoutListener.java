/*
 * Drains the ScreenTracker's event queue each time the observed view tree completes a global
 * layout pass.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ScreenTracker tracker;

    LayoutListener(final ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onGlobalLayout() {
        tracker.eventQueue.process();
    }
}
