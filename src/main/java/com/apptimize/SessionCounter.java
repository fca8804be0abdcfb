/*
 * Feeds session starts and stops into DataStore.changeSessionCount as +1 and -1, and ignores
 * session messages.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Counts the sessions that are open: one up when a session starts, one down when it stops
 * (see {@link DataStore#changeSessionCount}).
 */
class SessionCounter implements SessionListener {
    final DataStore outer;

    SessionCounter(DataStore outer) {
        this.outer = outer;
    }

    @Override
    public void onStart() {
        DataStore.changeSessionCount(outer, Integer.valueOf(1));
    }

    @Override
    public void onStop() {
        DataStore.changeSessionCount(outer, Integer.valueOf(-1));
    }

    /**
     * Messages do not change the count.
     */
    @Override
    public void onMessage(JSONObject message) {
    }
}
