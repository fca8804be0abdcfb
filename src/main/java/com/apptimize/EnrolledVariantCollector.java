/*
 * Handles one event per variant the walk reaches and, when that variant is enrolled, writes its
 * results into the collections passed to the constructor. The caller owns those collections and
 * reads them after the walk. The variant and enrollment filters are wired in afterwards through
 * setVariant and setEnrolled, and both must be set before the first event.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listener stage that builds the evaluated config from the enrolled variants: their ids, the values they set with
 * the variant id of each, their results, and the user's event-state entry of each (the one kept from before, or a
 * new one).
 */
class EnrolledVariantCollector extends BaseListener {
    /**
     * Entries from the previous state, by experiment id, are only read, to carry an entry over;
     * kept, activeIds, variables, counters and results are the outputs filled here.
     */
    private final Map<Long, Subscription> entries;
    private final Map<Long, Subscription> kept;
    private final Set<Long> activeIds;
    private final Map<String, VariableRecord> variables;
    private final Map<String, Long> counters;
    private final List<NamedId> results;
    /**
     * Both filters are null until the static setters run; handleEvent reads them on every event.
     */
    private VariantFilter variant;
    private EnrollmentFilter enrolled;

    EnrolledVariantCollector(Map<Long, Subscription> entries, Map<Long, Subscription> kept, Set<Long> activeIds, Map<String, VariableRecord> variables,
       Map<String, Long> counters, List<NamedId> results, RuntimeContext context) {
        super();
        this.entries = entries;
        this.kept = kept;
        this.activeIds = activeIds;
        this.variables = variables;
        this.counters = counters;
        this.results = results;
    }

    @Override
    public boolean handleEvent(Event event) {
        final Experiment3 current = variant.current();
        // With no current variant, or one that is not enrolled, nothing is recorded and false is
        // returned.
        if (current == null || !enrolled.get()) {
            return false;
        }
        final Long id = current.getId();
        activeIds.add(id);
        final Subscription entry = entries.get(id);
        // An entry from before is reused so its recorded state survives the reevaluation; only a
        // first enrolment creates a new Subscription.
        kept.put(id, entry != null ? entry : new Subscription(current));
        for (Flags flag : current.getFlags()) {
            if (flag instanceof VariableRecord) {
                // A later variant that sets a variable of the same name replaces the earlier
                // record, and counters then maps the name to that later experiment id; e.g.
                // variants 5 then 9 both setting x leave x pointing at 9.
                variables.put(flag.getName(), (VariableRecord) flag);
                counters.put(flag.getName(), id);
            }
            if (RuntimeState.stopLoops) {
                break;
            }
        }
        // One result per enrolled variant, in the order the events arrive.
        results.add(new NamedId(id, current.getVariantName()));
        return true;
    }

    static VariantFilter setVariant(EnrolledVariantCollector stage, VariantFilter variant) {
        stage.variant = variant;
        return variant;
    }

    static EnrollmentFilter setEnrolled(EnrolledVariantCollector stage, EnrollmentFilter enrolled) {
        stage.enrolled = enrolled;
        return enrolled;
    }
}
