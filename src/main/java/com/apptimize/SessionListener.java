/*
 * Callbacks for a session's start, its stop and each incoming JSON message.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Hears a session: its start, its stop, and (for the dashboard connection) each message that arrives while it runs.
 */
interface SessionListener {
    void onStart();

    void onStop();

    void onMessage(JSONObject message);
}
