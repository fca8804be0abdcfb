package com.apptimize;

/**
 * Whether the current variant is enrolled: the forced one where forcing decides, otherwise the one the user is
 * bucketed into, when targeting does not suppress the experiment. Computed when the variant is entered, after the
 * other filters (targeting, forcing, bucketing) have taken it.
 */
class h_ extends StateStack<Experiment3, Boolean> implements BooleanSource {
    private h3 bucketing;
    private ViewStateTracker targeting;
    private hn forcing;

    h_() {
        super(Experiment3.class, Boolean.FALSE);
    }

    @Override
    protected Boolean computeState(Experiment3 pushed) {
        if (forcing.appliesHere()) {
            return forcing.isForced();
        }
        return !targeting.isSuppressed() && bucketing.selected() == pushed;
    }

    @Override
    public boolean get() {
        return current();
    }

    static h3 _access$1102(h_ source, h3 bucketing) {
        source.bucketing = bucketing;
        return bucketing;
    }

    static ViewStateTracker _access$1202(h_ source, ViewStateTracker targeting) {
        source.targeting = targeting;
        return targeting;
    }

    static hn _access$1302(h_ source, hn forcing) {
        source.forcing = forcing;
        return forcing;
    }
}
