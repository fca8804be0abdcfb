/*
 * Task holding a listener, the test info and a reason. Running it calls the listener's unenroll
 * callback once with those values, on whichever thread runs the task.
 */
package com.apptimize;

/**
 * Tells the enrollment listener, on the main thread, that the user left a test.
 */
class UnenrollmentNotifier extends Task {
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;

    UnenrollmentNotifier(DataStore outer, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo,
            Apptimize.UnenrollmentReason reason) {
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.onUnenrolledInTest(testInfo, reason);
    }
}
