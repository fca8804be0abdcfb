/*
 * Builds RangeRequests. Chained setters store a lower and an upper long bound, build() hands the
 * builder to RangeRequest, and static accessors expose the bounds.
 */
package com.apptimize;

public abstract class RangeRequestBuilder<T extends RangeRequestBuilder<T>> extends EventRecordBuilder<T, RangeRequest> {

    /**
     * Both bounds stay 0 unless set, and any long is accepted.
     */
    private long lowerBound;
    private long upperBound;

    public RangeRequestBuilder(Owner owner) {
        super(owner);
    }

    public T setLowerBound(long lowerBound) {
        this.lowerBound = lowerBound;
        return self();
    }

    public T setUpperBound(long upperBound) {
        this.upperBound = upperBound;
        return self();
    }

    @Override
    public RangeRequest build() {
        return new RangeRequest(this);
    }

    /**
     * Static accessors read the private bounds for package code, taking a raw builder of any
     * subtype.
     */
    static long lowerBoundOf(RangeRequestBuilder builder) {
        return builder.lowerBound;
    }

    static long upperBoundOf(RangeRequestBuilder builder) {
        return builder.upperBound;
    }
}
