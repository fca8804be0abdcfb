/*
 * Collects an owner's methods under string keys, plus an optional name, then passes them with an
 * agent to a new SyncedObject. Unless withName is called, the name is the owner's fully qualified
 * class name.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the SyncedObject of an owner: its methods by key, under the owner's class name unless named.
 */
class SyncedObjectBuilder {
    private final LifecycleHook owner;
    private final Map<String, Method> methods = new HashMap<>();
    private String name;

    SyncedObjectBuilder(LifecycleHook owner) {
        this.owner = owner;
        this.name = owner.getClass().getName();
    }

    SyncedObjectBuilder addMethod(String key, Method method) {
        // A second method under the same key replaces the first.
        methods.put(key, method);
        return this;
    }

    SyncedObjectBuilder withName(String name) {
        this.name = name;
        return this;
    }

    SyncedObject build(ApptimizeAgent agent) {
        return new SyncedObject(owner, name, methods, agent);
    }
}
