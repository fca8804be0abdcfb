/*
 * Collects a priority number and a FilterValue through chained setters returning self(), builds a
 * PriorityEvent from the builder, and exposes both fields through static accessors.
 */
package com.apptimize;

public abstract class PriorityBuilder<T extends PriorityBuilder<T>> extends EventRecordBuilder<T, PriorityEvent> {
    /**
     * Stays 0, and value stays null, until its setter is called.
     */
    private long priority;
    private FilterValue value;

    public PriorityBuilder(Owner owner) {
        super(owner);
    }

    public T setPriority(long priority) {
        this.priority = priority;
        return this.self();
    }

    public T setValue(FilterValue value) {
        this.value = value;
        return this.self();
    }

    @Override
    public PriorityEvent build() {
        return new PriorityEvent(this);
    }

    static long priorityOf(PriorityBuilder priorityBuilder) {
        return priorityBuilder.priority;
    }

    static FilterValue filterValueOf(PriorityBuilder priorityBuilder) {
        return priorityBuilder.value;
    }
}
