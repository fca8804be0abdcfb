/*
 * Two-way converter interface that also exposes both classes, so callers can check types before
 * converting.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Converts a view property's value (V) to the form it takes in JSON (J) and back.
 */
public interface TypeConverter<J, V> {
    J toJson(V value) throws JSONException;

    V fromJson(J json) throws JSONException;

    Class<J> getJsonType();

    Class<V> getValueType();
}
