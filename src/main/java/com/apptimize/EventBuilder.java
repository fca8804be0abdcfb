/*
 * Concrete EventBuilderBase whose self() returns this, so chained calls stay EventBuilder-typed.
 */
package com.apptimize;

class EventBuilder extends EventBuilderBase<EventBuilder> {
    protected EventBuilder(Owner owner) {
        super(owner);
    }

    @Override
    protected EventBuilder self() {
        return this;
    }
}
