/*
 * Receives notices about experiments, either plain or with an unenrollment reason.
 */
package com.apptimize;

public interface UnenrollmentListener {
    void unenroll(Experiment3 experiment);
    void unenrollWithReason(Experiment3 experiment, Apptimize.UnenrollmentReason conversionKey);
}
