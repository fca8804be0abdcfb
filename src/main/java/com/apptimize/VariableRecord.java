/*
 * Flags subclass carrying a variable's type, its value and whether the default is kept; toJson
 * adds these three to the base flag JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value a variant (or an instant update / winner) gives to a variable or code block.
 */
public class VariableRecord extends Flags {
    static final String KIND = "";

    private final String type;
    private final Object value;
    private final boolean usesDefault;

    /**
     * @param name        key of the variable
     * @param type        type name of the value
     * @param value       the value
     * @param usesDefault true when the variable keeps its default value
     */
    public VariableRecord(String name, String type, Object value, boolean usesDefault) {
        super(name);
        this.type = type;
        this.value = value;
        this.usesDefault = usesDefault;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean usesDefault() {
        return usesDefault;
    }

    @Override
    String getKind() {
        // Every record reports the same kind constant.
        return KIND;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = toJsonBase();
        json.put("", type);
        // A null value is written as JSONObject.NULL, because JSONObject.put with null removes the
        // key instead of storing it.
        json.put("", value != null ? value : JSONObject.NULL);
        json.put("", usesDefault);
        return json;
    }
}
