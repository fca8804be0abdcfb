/*
 * Declares the callbacks for the dashboard commands the router leaves to others: one method per
 * kind of JSON message, a reload, a setup step that can fail on a missing key, and the end of the
 * session.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Takes the dashboard's commands that MessageRouter does not handle itself (the visual editor's).
 */
interface ServerMessageHandler {
    void reload();

    void handleRequest(JSONObject message);

    void handleUpdate(JSONObject message);

    void handleSync(JSONObject message);

    void handleNotification(JSONObject message);

    void handleRefresh(JSONObject message);

    void applySetup(JSONObject message) throws MissingKeyException;

    /** The dashboard session has ended. */
    void onSessionStopped();
}
