/*
 * Wraps one layout JSON object of a preview request; toJson hands back that same object, the
 * JSONObject form ViewState reads.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One layout of a dashboard preview request, as the JSON of a layout that ViewState reads.
 */
class Visit {
    private final JSONObject layout;

    Visit(JSONObject layout) {
        this.layout = layout;
    }

    JSONObject toJson() {
        return layout;
    }

    /**
     * Throws JSONException at the first element that is not an object, returning no partial list;
     * a null array fails at length().
     */
    static List<Visit> listFromJson(JSONArray array) throws JSONException {
        List<Visit> visits = new ArrayList<Visit>();
        for (int i = 0; i < array.length(); i++) {
            visits.add(new Visit(array.getJSONObject(i)));
        }
        return visits;
    }
}
