package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One named entry of a variant or of an experiment group: a variable value (VariableRecord) or a reference to a
 * winning result (ml).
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
        String name = json.optString("", null);
        if (ml.KIND.equals(kind)) {
            JSONObject result = json.optJSONObject("");
            return new ml(name, result != null ? PendingEvent.fromJson(result) : null);
        }
        Object value = json.opt("");
        if (value == JSONObject.NULL) {
            value = null;
        }
        String type = json.optString("", null);
        boolean usesDefault = json.optBoolean("");
        if (m8.KIND.equals(kind)) {
            return new m8(name, type, value, usesDefault);
        }
        return new VariableRecord(name, type, value, usesDefault);
    }

    /** A variable key as it is shown in log messages. */
    static String format(String key) {
        return "" + key + "";
    }
}
