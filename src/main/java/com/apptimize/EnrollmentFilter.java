/*
 * Keeps a StateStack of enrollment answers, one per pushed variant, and computeState works out
 * each answer from three other filters wired in through the static setters. All three setters must
 * run before the first push, because computeState reads each filter without a null check. get
 * exposes the top answer as a BooleanSource for the listener stages.
 */
package com.apptimize;

/**
 * Whether the current variant is enrolled: the forced one where forcing decides, otherwise the one the user is
 * bucketed into, when targeting does not suppress the experiment. Computed when the variant is entered, after the
 * other filters (targeting, forcing, bucketing) have taken it.
 */
class EnrollmentFilter extends StateStack<Experiment3, Boolean> implements BooleanSource {
    private BucketingFilter bucketing;
    private ViewStateTracker targeting;
    private ForcedVariantFilter forcing;

    EnrollmentFilter() {
        // With nothing pushed the answer is false, so nothing counts as enrolled outside a
        // variant.
        super(Experiment3.class, Boolean.FALSE);
    }

    @Override
    protected Boolean computeState(Experiment3 pushed) {
        // Forcing wins outright: when it applies, its answer is returned even if targeting
        // suppresses the experiment or bucketing picked another variant.
        if (forcing.appliesHere()) {
            return forcing.isForced();
        }
        // Otherwise the variant is enrolled only when targeting does not suppress it and bucketing
        // selected this very object, compared by reference; e.g. if bucketing picked variant B,
        // pushing A gives false and pushing B gives true.
        return !targeting.isSuppressed() && bucketing.selected() == pushed;
    }

    @Override
    public boolean get() {
        return current();
    }

    static BucketingFilter setBucketing(EnrollmentFilter source, BucketingFilter bucketing) {
        source.bucketing = bucketing;
        return bucketing;
    }

    static ViewStateTracker setTargeting(EnrollmentFilter source, ViewStateTracker targeting) {
        source.targeting = targeting;
        return targeting;
    }

    static ForcedVariantFilter setForcing(EnrollmentFilter source, ForcedVariantFilter forcing) {
        source.forcing = forcing;
        return forcing;
    }
}
