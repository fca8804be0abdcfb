/*
 * The group filter and the targeting tracker must be set through the static setters before apply
 * runs. The variables, counters and results collections belong to the caller and are filled in
 * place across all apply calls. Each apply first gathers the current group's result references and
 * then copies in its variable records whose names are still free.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * The rule set: applies each experiment group (instant update or winner) that targeting lets through, except a group
 * whose exclusive group another group took before. The first group to set a variable wins; a group's results join
 * the evaluated config's results, and its variables count for the winning variant a result names.
 */
class GroupRuleSet {
    private final Map<String, VariableRecord> variables;
    private final Map<String, Long> counters;
    private final List<NamedId> results;
    private ExperimentGroupFilter groups;
    private ViewStateTracker targeting;

    GroupRuleSet(Map<String, VariableRecord> variables, Map<String, Long> counters, List<NamedId> results, RuntimeContext context) {
        this.variables = variables;
        this.counters = counters;
        this.results = results;
    }

    /** Applies the group being visited. */
    void apply() {
        final ExperimentGroup group = groups.current();
        // With no current group, suppressed targeting or no entries, the group adds nothing.
        if (group == null || targeting.isSuppressed() || group.getFlags() == null) {
            return;
        }
        // A false take means this exclusive name was claimed earlier, so the whole group is
        // skipped, results included.
        if (group.isExclusive() && !groups.take(group.getExclusiveGroupName())) {
            return;
        }
        // Only the first result's id is kept as the winner; for example, results with ids 4 and
        // then 9 make every new variable of the group count for 4.
        Long winnerId = null;
        for (Flags flag : group.getFlags()) {
            if (flag instanceof ResultReference && ((ResultReference) flag).getResult() != null) {
                final NamedId result = ((ResultReference) flag).getResult();
                // A result that is already in the list is not added again when several groups name
                // it.
                if (!results.contains(result)) {
                    results.add(result);
                }
                if (winnerId == null) {
                    winnerId = result.getId();
                }
            }
            if (RuntimeState.stopLoops) {
                break;
            }
        }
        for (Flags flag : group.getFlags()) {
            // A name set by an earlier group keeps its record and counter, so this group's record
            // for that name is ignored.
            if (flag instanceof VariableRecord && !variables.containsKey(flag.getName())) {
                variables.put(flag.getName(), (VariableRecord) flag);
                if (winnerId != null) {
                    // A group with no result records its variables without any counter entry.
                    counters.put(flag.getName(), winnerId);
                }
            }
            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }

    /**
     * Stores the filter in the rule set and returns it, so the caller can assign it and wire it in
     * with one expression.
     */
    static ExperimentGroupFilter setGroups(GroupRuleSet ruleSet, ExperimentGroupFilter groups) {
        ruleSet.groups = groups;
        return groups;
    }

    static ViewStateTracker setTargeting(GroupRuleSet ruleSet, ViewStateTracker targeting) {
        ruleSet.targeting = targeting;
        return targeting;
    }
}
