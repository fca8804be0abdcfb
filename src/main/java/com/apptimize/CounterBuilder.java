/*
 * Collects the count, limit and step of a counter event through chained setters returning self(),
 * then builds a CounterEvent from the builder; static accessors read the values back.
 */
package com.apptimize;

public abstract class CounterBuilder<T extends CounterBuilder<T>> extends EventRecordBuilder<T, CounterEvent> {
    /**
     * All three stay 0, the default for long fields, until their setters are called.
     */
    private long count;
    private long limit;
    private long step;

    public CounterBuilder(Owner owner) {
        super(owner);
    }

    public T setCount(long count) {
        this.count = count;
        return this.self();
    }

    public T setLimit(long limit) {
        this.limit = limit;
        return this.self();
    }

    public T setStep(long step) {
        this.step = step;
        return this.self();
    }

    @Override
    public CounterEvent build() {
        return new CounterEvent(this);
    }

    static long countOf(CounterBuilder builder) {
        return builder.count;
    }

    static long limitOf(CounterBuilder builder) {
        return builder.limit;
    }

    static long stepOf(CounterBuilder builder) {
        return builder.step;
    }
}
