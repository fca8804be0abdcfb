package com.apptimize;

/** A builder of records with the common fields only. */
public abstract class ColorBuilder<T extends ColorBuilder<T>> extends BaseBuilder2<T, Event2> {
    public ColorBuilder(Owner owner) {
        super(owner);
    }

    @Override
    public Event2 build() {
        return new Event2(this);
    }
}
