/*
 * A value type for one path step that converts to and from JSON and compares by all four fields.
 * Paths are lists of steps: serialize writes one object per step into an array, and listFromJson
 * rebuilds the list from such an array.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a view path or a screen: its kind, the class of the view or screen, the class of its
 * parent screen, and its position (child index, or page/window id). Layout changes name their target by
 * the path of these steps.
 */
public class Comparison {
    private final String kind;
    private final String className;
    private final String parentClassName;
    private final Integer position;

    public Comparison(String kind, String className, String parentClassName, Integer position) {
        this.kind = kind;
        this.className = className;
        this.parentClassName = parentClassName;
        this.position = position;
    }

    public String getKind() {
        return kind;
    }

    public String getClassName() {
        return className;
    }

    public String getParentClassName() {
        return parentClassName;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", kind);
        json.put("", className);
        json.put("", parentClassName);
        json.put("", position);
        return json;
    }

    public static Comparison fromJson(JSONObject json) {
        // Missing text fields read as null. The position stays null unless it is present and
        // non-null, so a missing position is null rather than 0.
        return new Comparison(json.optString("", null), json.optString("", null), json.optString("", null),
                json.has("") && !json.isNull("") ? json.optInt("") : null);
    }

    /** A path as JSON: one object per step. */
    public static Object serialize(List<Comparison> path) throws JSONException {
        JSONArray array = new JSONArray();
        for (Comparison step : path) {
            array.put(step.toJson());
        }
        return array;
    }

    public static List<Comparison> listFromJson(JSONArray array) {
        List<Comparison> path = new ArrayList<Comparison>();
        // A null array gives an empty list. Elements that are not objects are skipped, so the path
        // can be shorter than the array.
        if (array == null) {
            return path;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                path.add(fromJson(json));
            }
        }
        return path;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Comparison)) {
            return false;
        }
        Comparison step = (Comparison) other;
        // Compares every field with null awareness. hashCode combines the same four fields, so
        // equal steps hash alike.
        return Equality.areEqual(kind, step.kind) && Equality.areEqual(className, step.className)
                && Equality.areEqual(parentClassName, step.parentClassName) && Equality.areEqual(position, step.position);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{kind, className, parentClassName, position});
    }
}
