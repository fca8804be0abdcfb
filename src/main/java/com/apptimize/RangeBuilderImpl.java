/*
 * Concrete range request builder; self() returns this for chained setters.
 */
package com.apptimize;

class RangeBuilderImpl extends RangeRequestBuilder<RangeBuilderImpl> {

    protected RangeBuilderImpl(Owner owner) {
        super(owner);
    }

    @Override
    protected RangeBuilderImpl self() {
        return this;
    }
}
