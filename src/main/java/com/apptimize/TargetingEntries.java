/*
 * Holds a list of entry maps, each copied one level deep at construction so later changes to the
 * caller's maps don't reach it; a null list gives an empty one.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries that targeting sees (ExperimentState's entries), as the SDK was given them at its start.
 */
class TargetingEntries {
    private final List<Map<String, Object>> entries = new ArrayList<>();

    TargetingEntries(List<Map<String, Object>> entries) {
        if (entries != null) {
            for (Map<String, Object> entry : entries) {
                this.entries.add(new HashMap<>(entry));
            }
        }
    }

    synchronized List<Map<String, Object>> a() {
        return entries;
    }
}
