/*
 * Forwards session callbacks to the ScreenTracker: a start schedules a refresh, and a stop flushes
 * the events. No state is kept here besides the tracker.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Follows the app's sessions: a new session applies the layouts again, and the end of one sends the queued events.
 */
class PreviewSessionListener implements SessionListener {
    final ScreenTracker outer;

    PreviewSessionListener(ScreenTracker outer) {
        this.outer = outer;
    }

    @Override
    public void onStart() {
        outer.scheduleRefresh();
    }

    @Override
    public void onStop() {
        outer.flushEvents();
    }

    // app sessions carry no messages
    @Override
    public void onMessage(JSONObject message) {
    }
}
