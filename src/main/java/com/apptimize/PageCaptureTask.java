/*
 * Tells the DashboardSender that the capture ran, then runs an ActivityListener for this task on
 * the sender's dispatcher.
 */
package com.apptimize;

/**
 * The capture of the page in front, scheduled by DashboardSender after a layout pass or a scroll.
 */
class PageCaptureTask extends Task {
    final DashboardSender tracker;

    PageCaptureTask(DashboardSender tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.onCaptureRun();
        new ActivityListener(this).runWith(tracker.dispatcher);
    }
}
