/*
 * Holds a timestamped, weighted Integer for the Attribute base class. Unlike its Double and String
 * siblings, writeJson puts the value under keys[0] and the key comes from keys[1], both read from
 * a string table loaded once per class.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class IntAttribute extends Attribute {

    private final Integer value;

    private static final String[] keys;

    static {
        keys = StringTables.intAttribute();
    }

    public IntAttribute(long timestamp, double weight, Integer value) {
        super(timestamp, weight);
        this.value = value;
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        json.put(keys[0], value);
    }

    @Override
    protected String getKey() {
        return keys[1];
    }

    public Integer getValue() {
        return value;
    }
}
