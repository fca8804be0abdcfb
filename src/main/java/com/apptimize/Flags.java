/*
 * Base of the named entries of variants and experiment groups, together with their JSON round
 * trip. toJsonBase writes the kind and the name that every subtype shares. fromJson reads the kind
 * back and builds a ResultReference, a WinnerVariableRecord or, for any other kind, a
 * VariableRecord. toJsonArray and listFromJson apply the same conversion to whole lists, element
 * by element and in order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One named entry of a variant or of an experiment group: a variable value (VariableRecord) or a reference to a
 * winning result (ResultReference).
 */
public abstract class Flags {
    private final String name;

    protected Flags(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The JSON form, read back by fromJson. */
    public abstract JSONObject toJson() throws JSONException;

    /** The kind written with the JSON form, by which fromJson picks the type. */
    abstract String getKind();

    JSONObject toJsonBase() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", getKind());
        json.put("", name);
        return json;
    }

    public static Flags fromJson(JSONObject json, RuntimeContext context) throws JSONException {
        String kind = json.optString("");
        // An absent name reads as null.
        String name = json.optString("", null);
        if (ResultReference.KIND.equals(kind)) {
            JSONObject result = json.optJSONObject("");
            // A reference with no result object keeps a null result, and GroupRuleSet skips such
            // references.
            return new ResultReference(name, result != null ? NamedId.fromJson(result) : null);
        }
        Object value = json.opt("");
        // JSON null is turned into Java null, so records never hold the JSONObject.NULL marker.
        if (value == JSONObject.NULL) {
            value = null;
        }
        String type = json.optString("", null);
        boolean usesDefault = json.optBoolean("");
        if (WinnerVariableRecord.KIND.equals(kind)) {
            return new WinnerVariableRecord(name, type, value, usesDefault);
        }
        // Any other kind, including an absent or unknown one, falls back to a plain variable
        // record.
        return new VariableRecord(name, type, value, usesDefault);
    }

    /** The JSON array of the entries' JSON forms. */
    static JSONArray toJsonArray(List<Flags> flags) throws JSONException {
        JSONArray array = new JSONArray();
        for (Flags flag : flags) {
            array.put(flag.toJson());
        }
        return array;
    }

    /** The entries of a JSON array written by toJsonArray, or null when there is no array. */
    static List<Flags> listFromJson(JSONArray array, RuntimeContext context) throws JSONException {
        // Null in gives null out rather than an empty list, so callers can tell an absent array
        // from an empty one.
        if (array == null) {
            return null;
        }
        List<Flags> flags = new ArrayList<Flags>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws JSONException when an element is not an object, and that fails
            // the whole list.
            flags.add(fromJson(array.getJSONObject(i), context));
        }
        return flags;
    }

    /** A variable key as it is shown in log messages. */
    static String format(String key) {
        return "" + key + "";
    }
}
