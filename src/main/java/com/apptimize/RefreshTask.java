/*
 * Posts a LayoutApplyTask to the tracker's dispatcher, so the apply is queued there instead of
 * running on the caller's thread.
 */
package com.apptimize;

/**
 * The store's layouts may have changed: they are applied again to the tracked views.
 */
class RefreshTask extends Task {
    @Override
    public void run() {
        outer.dispatcher.post(new LayoutApplyTask(outer, true));
    }

    final ScreenTracker outer;

    RefreshTask(ScreenTracker screenTracker) {
        this.outer = screenTracker;
    }
}
