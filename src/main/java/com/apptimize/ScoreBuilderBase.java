package com.apptimize;

/** A builder of records with the common fields only. */
public abstract class ScoreBuilderBase<T extends ScoreBuilderBase<T>> extends BaseBuilder2<T, Event2> {
    public ScoreBuilderBase(Owner owner) {
        super(owner);
    }

    @Override
    public Event2 build() {
        return new Event2(this);
    }
}
