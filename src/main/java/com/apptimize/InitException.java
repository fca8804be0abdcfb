package com.apptimize;

class InitException extends Exception {
    final DashboardSender tracker;
    private InitException(DashboardSender tracker2) {
        this.tracker = tracker2;
    }
    InitException(DashboardSender tracker2, PageCaptureTask hookSet) {
        this(tracker2);
    }
}
