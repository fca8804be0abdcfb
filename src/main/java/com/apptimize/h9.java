package com.apptimize;

/**
 * Filter that keeps the variant being visited.
 */
class h9 extends StateStack<Experiment3, Experiment3> {
    h9() {
        super(Experiment3.class, null);
    }

    @Override
    protected Experiment3 computeState(Experiment3 pushed) {
        return pushed;
    }
}
