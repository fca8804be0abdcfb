package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the Experiment of an owner: its methods by key, under the owner's class name unless named.
 */
class ExperimentBuilder {
    private final LifecycleHook owner;
    private final Map<String, Method> methods = new HashMap<>();
    private String name;

    ExperimentBuilder(LifecycleHook owner) {
        this.owner = owner;
        this.name = owner.getClass().getName();
    }

    ExperimentBuilder addMethod(String key, Method method) {
        methods.put(key, method);
        return this;
    }

    ExperimentBuilder withName(String name) {
        this.name = name;
        return this;
    }

    Experiment build(ApptimizeAgent agent) {
        return new Experiment(owner, name, methods, agent);
    }
}
