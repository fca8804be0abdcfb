package com.apptimize;

import android.view.ViewTreeObserver;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewTracker2 tracker;

    LayoutListener(final ViewTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onGlobalLayout() {
        tracker.eventQueue.process();
    }
}
