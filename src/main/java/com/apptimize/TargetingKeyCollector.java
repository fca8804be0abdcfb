/*
 * Gathers key strings from the conditions of each scope a tree walk reaches, resolving them
 * against the tracker's experiment state, and tells the walk whether to go below the current node.
 * The forcing filter and the view-state tracker are injected through the static setters and must
 * be set before isOpen is called. Keys pile up in one set across all scopes, so duplicates
 * collapse, and getKeys returns that live set.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the keys (the URLs of key data) that the targeting conditions of the reachable experiments and groups
 * need.
 */
class TargetingKeyCollector {
    private static final String TAG = TargetingKeyCollector.class.getSimpleName();

    private ForcedVariantFilter forcing;
    private ViewStateTracker targeting;
    private final Set<String> keys = new HashSet<String>();

    TargetingKeyCollector() {
    }

    void collect(ConditionalScope scope) {
        // Any-conditions come first, then all-conditions, merged into a new list so the scope's
        // own lists are not modified.
        final List<Condition> conditions = new ArrayList<Condition>(scope.getAnyConditions());
        conditions.addAll(scope.getAllConditions());
        for (Condition condition : conditions) {
            if (condition != null) {
                try {
                    keys.addAll(condition.getKeys(targeting.getExperimentState()));
                } catch (Exception ex) {
                    Log.debug(TAG, "", ex);
                }
            }
            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }

    /** Whether what lies under the current node can be reached: targeting or forcing lets it. */
    boolean isOpen() {
        return forcing.appliesHere() || !targeting.isSuppressed();
    }

    static ForcedVariantFilter setForcing(TargetingKeyCollector collector, ForcedVariantFilter forcing) {
        collector.forcing = forcing;
        return forcing;
    }

    static ViewStateTracker setTargeting(TargetingKeyCollector collector, ViewStateTracker targeting) {
        collector.targeting = targeting;
        return targeting;
    }

    static Set<String> getKeys(TargetingKeyCollector collector) {
        return collector.keys;
    }
}
