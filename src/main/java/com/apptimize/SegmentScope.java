/*
 * Reuses Scope's condition reading and writing for segment conditions. It overrides the factory so
 * that the result is a SegmentScope, and overrides writeTo so that writing goes through the keyed
 * form with this class's own key.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The segment conditions of a node, kept under their own key of the node's JSON. */
public class SegmentScope extends Scope {
    public SegmentScope(List<Condition> conditions) {
        super(conditions);
    }

    public static SegmentScope fromJson(JSONObject json, RuntimeContext context) throws JSONException {
        return new SegmentScope(readConditions(json, "", context));
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        writeTo(json, "");
    }
}
