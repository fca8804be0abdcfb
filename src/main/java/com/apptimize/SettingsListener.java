/*
 * Bridges DataStore callbacks to the MessageRouter: each participation sends the current clock
 * time, and each event is passed on unchanged.
 */
package com.apptimize;

import java.util.Map;

/**
 * Hears the DataStore's participations and events and passes them on to the dashboard.
 */
class SettingsListener implements ParticipationEventListener {
    final MessageRouter router;

    SettingsListener(MessageRouter router) {
        this.router = router;
    }

    @Override
    public void onParticipation(long experimentId) {
        // The experiment id is not sent, only the time of the participation read from the router's
        // delegate clock.
        router.sendTimestamp(router.delegate.clock().now());
    }

    @Override
    public void onEvent(String name, EventData type, Map<String, Object> details) {
        router.sendTrackedEvent(name, type, details);
    }
}
