/*
 * A self-typed builder base whose build returns a plain EventRecord made from the builder's common
 * fields.
 */
package com.apptimize;

/** A builder of records with the common fields only. */
public abstract class ColorBuilder<T extends ColorBuilder<T>> extends EventRecordBuilder<T, EventRecord> {
    public ColorBuilder(Owner owner) {
        super(owner);
    }

    @Override
    public EventRecord build() {
        return new EventRecord(this);
    }
}
