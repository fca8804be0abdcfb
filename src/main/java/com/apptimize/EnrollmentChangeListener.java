/*
 * Adapter that forwards each callback from reconcile to a static DataStore hook, holding only the
 * DataStore it serves.
 */
package com.apptimize;

/**
 * Hands the changes that {@link ConfigSnapshot#reconcile} finds to the DataStore. Reconcile calls
 * {@code unenroll} for each experiment the user newly entered, so that one is the enrolment callback.
 */
class EnrollmentChangeListener implements UnenrollmentListener {
    final DataStore outer;

    EnrollmentChangeListener(DataStore outer) {
        this.outer = outer;
    }

    @Override
    public void unenroll(Experiment3 experiment) {
        DataStore.notifyEnrolled(outer, experiment);
    }

    @Override
    public void unenrollWithReason(Experiment3 experiment, Apptimize.UnenrollmentReason reason) {
        // The reason from reconcile is passed on unchanged.
        DataStore.notifyUnenrolled(outer, experiment, reason);
    }
}
