/*
 * JSON object built from one treatment: the experiment id, the treatment name, whether it matches
 * the state, and an array of its flags' JSON.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One treatment of a variable snapshot for the dashboard: its experiment, its name, whether its conditions hold for
 * the user's targeting state, and the values it sets.
 */
class VariableCacheEntry extends JSONObject {
    VariableCacheEntry(MessageRouter router, Long experimentId, Treatment treatment, ExperimentState state) throws JSONException {
        put("", experimentId);
        put("", treatment.getTreatmentName());
        put("", matches(treatment, state));
        JSONArray values = new JSONArray();
        for (Flags flag : treatment.getFlags()) {
            values.put(flag.toJson());
        }
        put("", values);
    }

    private static boolean matches(Treatment treatment, ExperimentState state) {
        // Only Scope treatments have conditions; any other treatment counts as matching.
        if (!(treatment instanceof Scope)) {
            return true;
        }
        for (Condition condition : ((Scope) treatment).getConditions()) {
            Boolean matched = condition.evaluate(state);
            // A condition that gives null counts as a miss, and the first miss ends the check. An
            // empty condition list matches.
            if (matched == null || !matched) {
                return false;
            }
        }
        return true;
    }
}
