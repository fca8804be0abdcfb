/*
 * Collects a level, a set of long keys and a list of filter values through chained setters
 * returning self(), then builds a TargetingEvent from the builder. Static accessors read each
 * field back.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class TargetingBuilder<T extends TargetingBuilder<T>> extends EventRecordBuilder<T, TargetingEvent> {
    /**
     * If their setters are never called, level stays 0 and keys and filters stay null.
     */
    private int level;
    private Set<Long> keys;
    private List<FilterValue> filters;

    public TargetingBuilder(Owner owner) {
        super(owner);
    }

    public T setLevel(int level) {
        this.level = level;
        return this.self();
    }

    public T setKeys(Set<Long> keys) {
        this.keys = keys;
        return this.self();
    }

    public T setFilters(List<FilterValue> filters) {
        this.filters = filters;
        return this.self();
    }

    @Override
    public TargetingEvent build() {
        return new TargetingEvent(this);
    }

    static int levelOf(TargetingBuilder targetingBuilder) {
        return targetingBuilder.level;
    }

    static Set keysOf(TargetingBuilder targetingBuilder) {
        return targetingBuilder.keys;
    }

    static List filtersOf(TargetingBuilder targetingBuilder) {
        return targetingBuilder.filters;
    }
}
