/*
 * Concrete TaggedRequestBuilder whose self() returns this, so chained calls stay
 * TimingBuilder-typed.
 */
package com.apptimize;

class TimingBuilder extends TaggedRequestBuilder<TimingBuilder> {
    protected TimingBuilder(Owner owner) {
        super(owner);
    }

    @Override
    protected TimingBuilder self() {
        return this;
    }
}
