/*
 * Two callbacks: one when the user takes part in an experiment, and one per recorded event with
 * its type and details.
 */
package com.apptimize;

import java.util.Map;

/**
 * Hears of the participations and events the DataStore records.
 */
interface ParticipationEventListener {
    void onParticipation(long experimentId);

    void onEvent(String name, EventData type, Map<String, Object> details);
}
