/*
 * Base of recorded attributes: toJson builds a fresh object with the common fields, then passes it
 * to the subclass's writeJson.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded attribute value with its time and weight.
 */
public abstract class Attribute {

    private final long timestamp;
    private final double weight;

    protected Attribute(long timestamp, double weight) {
        this.timestamp = timestamp;
        this.weight = weight;
    }

    /** Writes the value into the attribute's JSON. */
    protected abstract void writeJson(JSONObject json) throws JSONException;

    /** The tag of the attribute's type. */
    protected abstract String getKey();

    /**
     * writeJson runs last, on the object that already holds the type tag, timestamp and weight, so
     * the subclass adds to those fields.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", getKey());
        json.put("", timestamp);
        json.put("", weight);
        writeJson(json);
        return json;
    }
}
