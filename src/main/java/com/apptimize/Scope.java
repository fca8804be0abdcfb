/*
 * Holds an unmodifiable copy of a node's conditions and moves them to and from JSON. Reading turns
 * each element of a JSON array into a Condition through Condition.fromJson. Writing goes back
 * through Condition.toJsonArray.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The targeting conditions of a node (a bucketing node, a visual property), read from and written to the node's JSON.
 * It is also what a tree visitor pushes on its StateStacks when it enters a node.
 */
public class Scope {
    private final List<Condition> conditions;

    public Scope(List<Condition> conditions) {
        // The list is copied before wrapping, so later changes to the caller's list do not show
        // here; null becomes an empty list.
        this.conditions = conditions == null ? Collections.<Condition>emptyList() : Collections.unmodifiableList(new ArrayList<>(conditions));
    }

    public static Scope fromJson(JSONObject json, RuntimeContext context) throws JSONException {
        return new Scope(readConditions(json, "", context));
    }

    // the conditions of the array under key; none when there is no array
    static List<Condition> readConditions(JSONObject json, String key, RuntimeContext context) throws JSONException {
        List<Condition> conditions = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws if an element is not an object, so one bad element fails
                // the whole read.
                conditions.add(Condition.fromJson(array.getJSONObject(i), context));
            }
        }
        return conditions;
    }

    public void writeTo(JSONObject json) throws JSONException {
        writeTo(json, "");
    }

    void writeTo(JSONObject json, String key) throws JSONException {
        // An empty list writes no key at all, and reading that JSON back gives an empty list
        // again, so the round trip holds.
        if (!conditions.isEmpty()) {
            json.put(key, Condition.toJsonArray(conditions));
        }
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}
