/*
 * Keeps each pushed Experiment3 as its own state: computeState hands back the variant it is given,
 * unchanged.
 */
package com.apptimize;

/**
 * Filter that keeps the variant being visited.
 */
class VariantFilter extends StateStack<Experiment3, Experiment3> {
    VariantFilter() {
        super(Experiment3.class, null);
    }

    @Override
    protected Experiment3 computeState(Experiment3 pushed) {
        return pushed;
    }
}
