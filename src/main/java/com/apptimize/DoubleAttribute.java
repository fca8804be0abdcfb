/*
 * Holds a timestamped, weighted Double for the Attribute base class. Its key comes from keys[0],
 * and writeJson puts the value under keys[1]; both names come from a string table loaded once when
 * the class initializes.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class DoubleAttribute extends Attribute {

    private final Double value;

    private static final String[] keys;

    static {
        keys = StringTables.doubleAttribute();
    }

    public DoubleAttribute(long timestamp, double weight, Double value) {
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

    public Double getValue() {
        return value;
    }
}
