/*
 * Process-wide map from a variable name to every variable created under it, guarded by the class
 * lock. Several variables may share a name, and all are kept in creation order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The variables the app has created, by name.
 */
final class VariableRegistry {
    private static final Map<String, List<ApptimizeVar<?>>> variables = new HashMap<>();

    private VariableRegistry() {
    }

    static synchronized void register(ApptimizeVar<?> variable) {
        List<ApptimizeVar<?>> named = variables.get(variable.name);
        if (named == null) {
            named = new ArrayList<>();
            variables.put(variable.name, named);
        }
        named.add(variable);
    }

    /** A copy: each name with the variables created under it. */
    static synchronized Map<String, List<ApptimizeVar<?>>> getAll() {
        Map<String, List<ApptimizeVar<?>>> copy = new HashMap<>();
        for (Map.Entry<String, List<ApptimizeVar<?>>> entry : variables.entrySet()) {
            // Each list is copied so callers can't change the registry or clash with a concurrent
            // register.
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }
}
