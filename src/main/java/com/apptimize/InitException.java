/*
 * Checked exception carrying a dashboard sender; the capture task argument is accepted but not
 * stored.
 */
package com.apptimize;

class InitException extends Exception {
    final DashboardSender tracker;
    private InitException(DashboardSender sender) {
        this.tracker = sender;
    }
    InitException(DashboardSender sender, PageCaptureTask captureTask) {
        this(sender);
    }
}
