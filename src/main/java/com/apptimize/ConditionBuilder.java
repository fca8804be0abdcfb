/*
 * Collects a condition event's name, permission and parameters through chained setters, each
 * returning self() so subclasses keep their own type, and builds a ConditionEvent from itself.
 * Static accessors read these fields from any builder.
 */
package com.apptimize;

import java.util.Map;

public abstract class ConditionBuilder<T extends ConditionBuilder<T>> extends EventRecordBuilder<T, ConditionEvent> {
    private String name;
    private EventData permission;
    private Map<String, Object> parameters;

    public ConditionBuilder(Owner owner) {
        super(owner);
    }

    public T setName(String name) {
        this.name = name;
        return this.self();
    }

    public T setPermission(EventData permission) {
        this.permission = permission;
        return this.self();
    }

    public T setParameters(Map<String, Object> parameters) {
        // Stores the caller's map itself, so later changes to that map are visible through the
        // builder.
        this.parameters = parameters;
        return this.self();
    }

    @Override
    public ConditionEvent build() {
        return new ConditionEvent(this);
    }

    @Override
    public EventData getPermission() {
        return this.permission;
    }

    static String nameOf(ConditionBuilder builder) {
        return builder.name;
    }

    static EventData permissionOf(ConditionBuilder builder) {
        return builder.permission;
    }

    static Map parametersOf(ConditionBuilder builder) {
        return builder.parameters;
    }
}
