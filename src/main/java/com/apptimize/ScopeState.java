/*
 * Turns the three mode enums into three final booleans: suppressed is true only for SUPPRESSED,
 * while visible and recording are true only for MATCHED. An instance never changes after it is
 * built.
 */
package com.apptimize;

/** The state ViewStateTracker keeps for the innermost pushed scope. */
public class ScopeState {
    enum SuppressionMode {
        ACTIVE,
        SUPPRESSED
    }

    enum RenderMode {
        MATCHED,
        UNMATCHED
    }

    enum MeasureMode {
        MATCHED,
        UNMATCHED
    }

    final boolean suppressed;
    final boolean visible;
    final boolean recording;

    ScopeState(SuppressionMode suppression, RenderMode render, MeasureMode measure) {
        this.suppressed = suppression == SuppressionMode.SUPPRESSED;
        this.visible = render == RenderMode.MATCHED;
        this.recording = measure == MeasureMode.MATCHED;
    }

    /** The state outside every conditional scope: nothing is suppressed, everything is shown and measured. */
    static ScopeState initial() {
        return new ScopeState(SuppressionMode.ACTIVE, RenderMode.MATCHED, MeasureMode.MATCHED);
    }
}
