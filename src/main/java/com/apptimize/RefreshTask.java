package com.apptimize;

/**
 * The store's layouts may have changed: they are applied again to the tracked views.
 */
class RefreshTask extends Task {
    @Override
    public void run() {
        outer.dispatcher.post(new LayoutApplyTask(outer, true));
    }

    final ViewTracker2 outer;

    RefreshTask(ViewTracker2 viewTracker2) {
        this.outer = viewTracker2;
    }
}
