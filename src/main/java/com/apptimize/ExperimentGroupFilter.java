/*
 * A StateStack whose state is the pushed ExperimentGroup itself, plus a set of exclusive group
 * names already claimed during one walk.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Filter that keeps the experiment group being visited, and collects the exclusive groups already taken by a group.
 */
class ExperimentGroupFilter extends StateStack<ExperimentGroup, ExperimentGroup> {
    private final Set<String> taken = new HashSet<String>();

    ExperimentGroupFilter() {
        super(ExperimentGroup.class, null);
    }

    @Override
    protected ExperimentGroup computeState(ExperimentGroup pushed) {
        return pushed;
    }

    /** Takes the exclusive group; false if a group took it before. */
    boolean take(String exclusiveGroupName) {
        // Set.add tells first from repeat: taking "a" gives true, taking "a" again false; a null
        // name can also be taken once.
        return taken.add(exclusiveGroupName);
    }
}
