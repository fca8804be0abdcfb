/*
 * Base for builders of plain records: subclasses supply self and inherit a build that makes a
 * plain EventRecord.
 */
package com.apptimize;

/** A builder of records with the common fields only. */
public abstract class EventBuilderBase<T extends EventBuilderBase<T>> extends EventRecordBuilder<T, EventRecord> {
    public EventBuilderBase(Owner owner) {
        super(owner);
    }

    @Override
    public EventRecord build() {
        // The record copies the builder's fields at this point, so later setter calls do not
        // change it, though the attributes map itself is shared.
        return new EventRecord(this);
    }
}
