package com.apptimize;

class InitException extends Exception {
    final ActivityTracker2 tracker;
    private InitException(ActivityTracker2 tracker2) {
        this.tracker = tracker2;
    }
    InitException(ActivityTracker2 tracker2, HookSet hookSet) {
        this(tracker2);
    }
}
