/*
 * Forwards posted events to the owning ScreenTracker.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Carries the events of applied changes and actions from the view nodes to the dashboard link.
 */
class EventBus {
    final ScreenTracker outer;

    EventBus(ScreenTracker outer) {
        this.outer = outer;
    }

    void post(Object event) {
        // Only JSONObject events are forwarded; anything else is dropped silently.
        if (event instanceof JSONObject) {
            outer.forwardEvent((JSONObject) event);
        }
    }
}
