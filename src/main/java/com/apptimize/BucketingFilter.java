/*
 * A state stack over experiment nodes. The state for each pushed experiment is the variant that
 * bucketing chooses for it.
 */
package com.apptimize;

/**
 * Filter of bucketing: entering an experiment, it buckets the user (through the visitor that knows the user) and
 * keeps the variant whose bucket range the bucket falls in (null: none).
 */
class BucketingFilter extends StateStack<ExperimentNode, Experiment3> {
    private EnrollmentVisitor visitor;

    BucketingFilter() {
        super(ExperimentNode.class, null);
    }

    @Override
    protected Experiment3 computeState(ExperimentNode pushed) {
        // The visitor must be set through setVisitor before the first push. A null bucket means
        // the user is not bucketed, and the state is then null.
        final Integer bucket = visitor.bucket(pushed);
        return bucket != null ? pushed.variantFor(bucket) : null;
    }

    /** The variant the user is bucketed into in the current experiment, or null. */
    Experiment3 selected() {
        return current();
    }

    static EnrollmentVisitor setVisitor(BucketingFilter filter, EnrollmentVisitor visitor) {
        filter.visitor = visitor;
        return visitor;
    }
}
