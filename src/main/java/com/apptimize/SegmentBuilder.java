/*
 * Concrete BaseBuilder whose self() returns this, so chained calls stay SegmentBuilder-typed.
 */
package com.apptimize;

class SegmentBuilder extends BaseBuilder<SegmentBuilder> {
    protected SegmentBuilder(Owner owner) {
        super(owner);
    }

    @Override
    protected SegmentBuilder self() {
        return this;
    }
}
