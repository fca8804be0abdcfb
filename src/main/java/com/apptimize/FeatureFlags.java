/*
 * Holds the latest evaluation of the config's flag conditions as an immutable map from name to
 * boolean. evaluate replaces that map whole and a() reads it, both under the object's lock.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The feature flags: each flag of the config is on when its condition holds for the user.
 */
class FeatureFlags {
    /**
     * Empty until the first evaluate.
     */
    private Map<String, Boolean> flags = Collections.emptyMap();

    /** Evaluates the config's flags against the targeting state. */
    synchronized void evaluate(Map<String, Condition> definitions, ExperimentState state) {
        Map<String, Boolean> result = new HashMap<>();
        if (definitions != null) {
            for (Map.Entry<String, Condition> definition : definitions.entrySet()) {
                // A null condition, or one that evaluates to null, counts as off, so every defined
                // flag still gets an entry.
                Boolean on = definition.getValue() == null ? null : definition.getValue().evaluate(state);
                result.put(definition.getKey(), Boolean.valueOf(on != null && on.booleanValue()));
                if (RuntimeState.stopLoops) {
                    break;
                }
            }
        }
        // A new map is swapped in rather than the old one being changed, so a map that a()
        // returned earlier never changes under its reader.
        flags = Collections.unmodifiableMap(result);
    }

    synchronized Map<String, Boolean> a() {
        return flags;
    }
}
