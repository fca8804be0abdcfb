/*
 * Concrete CounterBuilder; self() returns this so chained calls keep the SessionBuilderImpl type.
 */
package com.apptimize;

class SessionBuilderImpl extends CounterBuilder<SessionBuilderImpl> {

    protected SessionBuilderImpl(Owner owner) {
        super(owner);
    }

    @Override
    protected SessionBuilderImpl self() {
        return this;
    }
}
