/*
 * Fluent base builder for event records, generic over its own subclass T, so each setter returns
 * the concrete builder type, and over the record type E that build produces. Setters store values
 * in private fields, and EventRecord reads them back through the package-level static accessors at
 * the end of the class when build creates it. Fields that are never set keep their defaults of 0
 * or null.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class EventRecordBuilder<T extends EventRecordBuilder<T, E>, E extends EventRecord> implements Serializable {
    /**
     * A serialVersionUID of 0 fixes the id of the serialized form instead of letting the runtime
     * derive one from the shape of the class.
     */
    private static final long serialVersionUID = 0L;
    /**
     * The owner is fixed at construction; every other field can change until build.
     */
    private final Owner owner;
    private String tag;
    private long startTime;
    private long endTime;
    private long interval;
    private long period;
    private long offset;
    private Map<String, Object> attributes;

    public EventRecordBuilder(Owner owner) {
        this.owner = owner;
    }

    /**
     * Subclasses return this, typed as T, so chained calls keep the subclass's own setters in
     * reach; e.g. setTag on a subclass builder still returns that subclass.
     */
    protected abstract T self();

    public Owner getOwner() {
        return this.owner;
    }

    public T setTag(String tag) {
        this.tag = tag;
        return this.self();
    }

    public T setStartTime(long startTime) {
        this.startTime = startTime;
        return this.self();
    }

    public T setEndTime(long endTime) {
        this.endTime = endTime;
        return this.self();
    }

    public T setInterval(long interval) {
        this.interval = interval;
        return this.self();
    }

    public T setPeriod(long period) {
        this.period = period;
        return this.self();
    }

    public T setOffset(long offset) {
        this.offset = offset;
        return this.self();
    }

    public T setAttributes(Map<String, Object> attributes) {
        // The map is kept by reference, so later changes to its contents also show in records
        // already built from this builder.
        this.attributes = attributes;
        return this.self();
    }

    public Map<String, Object> getAttributes() {
        return this.attributes;
    }

    public abstract E build();

    public long getInterval() {
        return this.interval;
    }

    public long getPeriod() {
        return this.period;
    }

    /**
     * The base builder asks for no permission; subclasses can override this.
     */
    public EventData getPermission() {
        return null;
    }

    /**
     * Raw-typed accessors give EventRecord's constructor the private fields of any builder
     * subclass.
     */
    static Owner ownerOf(EventRecordBuilder builder) {
        return builder.owner;
    }

    static String tagOf(EventRecordBuilder builder) {
        return builder.tag;
    }

    static long startTimeOf(EventRecordBuilder builder) {
        return builder.startTime;
    }

    static long endTimeOf(EventRecordBuilder builder) {
        return builder.endTime;
    }

    static long intervalOf(EventRecordBuilder builder) {
        return builder.interval;
    }

    static long periodOf(EventRecordBuilder builder) {
        return builder.period;
    }

    static long offsetOf(EventRecordBuilder builder) {
        return builder.offset;
    }

    static Map attributesOf(EventRecordBuilder builder) {
        return builder.attributes;
    }
}
