/*
 * A function from a stored string to a value, which may fail with a JSONException.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Turns a stored string back into a value.
 */
interface StringParser<T> {
    T parse(String value) throws JSONException;
}
