/*
 * A self-typed builder whose build() wraps the builder's current fields in a plain EventRecord.
 */
package com.apptimize;

/** A builder of records with the common fields only. */
public abstract class ScoreBuilderBase<T extends ScoreBuilderBase<T>> extends EventRecordBuilder<T, EventRecord> {
    public ScoreBuilderBase(Owner owner) {
        super(owner);
    }

    @Override
    public EventRecord build() {
        return new EventRecord(this);
    }
}
