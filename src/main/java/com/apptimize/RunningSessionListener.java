/*
 * Maps session callbacks onto the ScreenTracker: a start calls onAppResumed, and a stop turns
 * tracking off.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * While the method listeners run: a session start releases the held view work and turns tracking on; at its end
 * the layouts still follow the store but are not pushed to the views until tracking is on again.
 */
class RunningSessionListener implements SessionListener {
    final ScreenTracker outer;

    RunningSessionListener(ScreenTracker outer) {
        this.outer = outer;
    }

    @Override
    public void onStart() {
        outer.onAppResumed();
    }

    @Override
    public void onStop() {
        // Only tracking is switched off here; no events are flushed, unlike when a preview session
        // stops.
        outer.setTrackingEnabled(false);
    }

    // app sessions carry no messages
    @Override
    public void onMessage(JSONObject message) {
    }
}
