/*
 * Holds the variant id, cycle and phase of one enrolment as an immutable value; the getters hand
 * back what the constructor was given, with no range checks.
 */
package com.apptimize;

/**
 * A reference to the variant of an experiment that the user is in, as the uploads name it.
 */
class VariantReference {
    private final long variantId;
    private final long cycle;
    private final long phase;

    VariantReference(long variantId, long cycle, long phase) {
        this.variantId = variantId;
        this.cycle = cycle;
        this.phase = phase;
    }

    long getVariantId() {
        return variantId;
    }

    long getCycle() {
        return cycle;
    }

    long getPhase() {
        return phase;
    }
}
