/*
 * First listener stage: it asks the enrollment filter about the current variant and either accepts
 * the event or passes it to the left-out listener. The three filters are set through the static
 * setters before any event arrives; targeting and forcing are read only for the log line.
 */
package com.apptimize;

/**
 * First stage of the enrollment listener: lets through the variants that are enrolled and hands the others to the
 * listener of left-out variants, if there is one.
 */
class EnrollmentGate extends BaseListener {
    private static final String TAG = EnrollmentGate.class.getSimpleName();

    private final BaseListener leftOut;
    private ViewStateTracker targeting;
    private ForcedVariantFilter forcing;
    private EnrollmentFilter enrolled;

    EnrollmentGate(BaseListener leftOut) {
        super();
        this.leftOut = leftOut;
    }

    @Override
    public boolean handleEvent(Event event) {
        // Returning true accepts the event for an enrolled variant.
        if (enrolled.get()) {
            return true;
        }
        Log.verbose(TAG, "" + targeting.isSuppressed() + "" + forcing.appliesHere());
        // The left-out listener is optional and its return value is ignored; the gate still
        // returns false.
        if (leftOut != null) {
            leftOut.handleEvent(event);
        }
        return false;
    }

    static ViewStateTracker setTargeting(EnrollmentGate stage, ViewStateTracker targeting) {
        stage.targeting = targeting;
        return targeting;
    }

    static ForcedVariantFilter setForcing(EnrollmentGate stage, ForcedVariantFilter forcing) {
        stage.forcing = forcing;
        return forcing;
    }

    static EnrollmentFilter setEnrolled(EnrollmentGate stage, EnrollmentFilter enrolled) {
        stage.enrolled = enrolled;
        return enrolled;
    }
}
