/*
 * Concrete PriorityBuilder whose self() returns this, so chained setters stay ResultBuilder-typed.
 */
package com.apptimize;

class ResultBuilder extends PriorityBuilder<ResultBuilder> {
    protected ResultBuilder(Owner owner) {
        super(owner);
    }

    @Override
    protected ResultBuilder self() {
        return this;
    }
}
