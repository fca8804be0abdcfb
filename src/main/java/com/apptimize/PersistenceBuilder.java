/*
 * Collects methods under string keys, then builds one PersistenceLayer, which registers itself
 * with the agent under the owner's class name. Adding the same key twice keeps the later method.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the PersistenceLayer of an owner: its methods by key, under the owner's class name.
 */
class PersistenceBuilder {
    private final Object owner;
    private final Map<String, Method> methods = new HashMap<>();

    PersistenceBuilder(Object owner) {
        this.owner = owner;
    }

    PersistenceBuilder addMethod(String key, Method method) {
        methods.put(key, method);
        return this;
    }

    PersistenceLayer build(ApptimizeAgent agent) {
        return new PersistenceLayer(owner, owner.getClass().getName(), methods, agent);
    }
}
