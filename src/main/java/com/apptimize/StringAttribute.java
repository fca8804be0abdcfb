/*
 * Holds a timestamped, weighted String for the Attribute base class. Its key comes from keys[0],
 * and writeJson puts the value under keys[1]; both names come from a string table loaded once when
 * the class initializes.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class StringAttribute extends Attribute {

    private final String value;

    private static final String[] keys;

    static {
        keys = StringTables.stringAttribute();
    }

    public StringAttribute(long timestamp, double weight, String value) {
        super(timestamp, weight);
        this.value = value;
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        json.put(keys[1], value);
    }

    @Override
    protected String getKey() {
        return keys[0];
    }

    public String getValue() {
        return value;
    }
}
