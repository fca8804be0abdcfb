/*
 * Concrete PropertiesBuilder; self() returns this for chained calls.
 */
package com.apptimize;

class TaskBuilderImpl extends PropertiesBuilder<TaskBuilderImpl> {

    protected TaskBuilderImpl(Owner owner) {
        super(owner);
    }

    @Override
    protected TaskBuilderImpl self() {
        return this;
    }
}
