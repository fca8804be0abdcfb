/*
 * A state stack over scopes that tracks whether QA forcing governs the current path. Pushing an
 * experiment node starts forcing when any of its variants is forced. Pushing a variant then marks
 * it TRUE or FALSE, and any other scope carries over the current state. For example, with ids {7},
 * an experiment with variants 5 and 7 gets FALSE; variant 7 then gets TRUE and variant 5 gets
 * FALSE.
 */
package com.apptimize;

import java.util.Set;

/**
 * Filter of the variant ids forced for QA. Its state is null on a path no forcing governs; in an experiment that
 * holds a forced variant it is FALSE, and TRUE in the forced variant itself.
 */
class ForcedVariantFilter extends StateStack<Scope, Boolean> {
    private final Set<Long> ids;

    ForcedVariantFilter(Set<Long> ids) {
        super(Scope.class, null);
        this.ids = ids;
    }

    @Override
    protected Boolean computeState(Scope pushed) {
        if (pushed instanceof ExperimentNode) {
            for (Experiment3 variant : ((ExperimentNode) pushed).getVariants()) {
                if (ids.contains(variant.getId())) {
                    // One forced variant is enough to put the whole experiment under forcing.
                    return Boolean.FALSE;
                }
                if (RuntimeState.stopLoops) {
                    break;
                }
            }
            return null;
        }
        if (pushed instanceof Experiment3) {
            if (ids.contains(((Experiment3) pushed).getId())) {
                return Boolean.TRUE;
            }
            // A variant outside forcing stays null, which leaves the decision to targeting and
            // bucketing; under forcing, an unforced variant is FALSE.
            return current() != null ? Boolean.FALSE : null;
        }
        return current();
    }

    /** Whether forcing decides on this path (targeting and bucketing do not). */
    boolean appliesHere() {
        return current() != null;
    }

    /** Whether the current variant is a forced one. */
    boolean isForced() {
        return Boolean.TRUE.equals(current());
    }
}
