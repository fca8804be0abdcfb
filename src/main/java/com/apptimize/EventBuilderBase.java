package com.apptimize;

/** A builder of records with the common fields only. */
public abstract class EventBuilderBase<T extends EventBuilderBase<T>> extends BaseBuilder2<T, Event2> {
    public EventBuilderBase(Owner owner) {
        super(owner);
    }

    @Override
    public Event2 build() {
        return new Event2(this);
    }
}
