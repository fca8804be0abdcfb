/*
 * Holds one event a layout binds to a view. It keeps the comparison path that leads to the view,
 * the gesture type, and the JSON event, and fromJson builds it from config JSON.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * An event a layout attaches to the view at the end of a path, sent when a gesture on the view starts
 * or ends (by its type).
 */
public class Action {
    private final List<Comparison> path;
    private final String type;
    private final JSONObject event;

    public Action(List<Comparison> path, String type, JSONObject event) {
        this.path = path;
        this.type = type;
        this.event = event;
    }

    static Action fromJson(List<Comparison> path, JSONObject json) {
        // optString gives an empty string for a missing key rather than throwing, and the whole
        // object is kept as the event, type field included.
        return new Action(path, json.optString(""), json);
    }

    public List<Comparison> getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public JSONObject getEvent() {
        return event;
    }
}
