/*
 * Collects a name and a property map through chained setters returning self(), then builds a
 * PropertiesEvent from itself; static accessors read the fields back.
 */
package com.apptimize;

import java.util.Map;

public abstract class PropertiesBuilder<T extends PropertiesBuilder<T>> extends EventRecordBuilder<T, PropertiesEvent> {
    private String name;
    private Map<String, Object> properties;

    public PropertiesBuilder(Owner owner) {
        super(owner);
    }

    public T setName(String name) {
        this.name = name;
        return this.self();
    }

    public T setProperties(Map<String, Object> properties) {
        // Keeps the caller's map itself, not a copy, so later edits to that map show through.
        this.properties = properties;
        return this.self();
    }

    @Override
    public PropertiesEvent build() {
        return new PropertiesEvent(this);
    }

    static String nameOf(PropertiesBuilder builder) {
        return builder.name;
    }

    static Map propertiesOf(PropertiesBuilder builder) {
        return builder.properties;
    }
}
