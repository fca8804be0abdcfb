package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the keys (the URLs of key data) that the targeting conditions of the reachable experiments and groups
 * need.
 */
class ld {
    private static final String TAG = ld.class.getSimpleName();

    private hn forcing;
    private ViewStateTracker targeting;
    private final Set<String> keys = new HashSet<String>();

    ld() {
    }

    void collect(ConditionalScope scope) {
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

    static hn _access$602(ld collector, hn forcing) {
        collector.forcing = forcing;
        return forcing;
    }

    static ViewStateTracker _access$702(ld collector, ViewStateTracker targeting) {
        collector.targeting = targeting;
        return targeting;
    }

    static Set<String> _access$800(ld collector) {
        return collector.keys;
    }
}
