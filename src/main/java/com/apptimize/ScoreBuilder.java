/*
 * Concrete ScoreBuilderBase whose self() returns this, so chained calls stay ScoreBuilder-typed.
 */
package com.apptimize;

class ScoreBuilder extends ScoreBuilderBase<ScoreBuilder> {
    protected ScoreBuilder(Owner owner) {
        super(owner);
    }

    @Override
    protected ScoreBuilder self() {
        return this;
    }
}
