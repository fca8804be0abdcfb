/*
 * Recursive equality for values read out of org.json trees, where the same number may be boxed as
 * different types.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compares property values in their JSON form.
 */
final class PropertyValue {
    private PropertyValue() {
    }

    /** Deep equality; numbers compare by value, and JSON null equals null. */
    static boolean valuesEqual(Object a, Object b) throws JSONException {
        // JSON null is turned into Java null first, so NULL against null ends up equal through
        // Objects.equals.
        if (a == JSONObject.NULL) {
            a = null;
        }
        if (b == JSONObject.NULL) {
            b = null;
        }
        if (a instanceof Number && b instanceof Number) {
            // Both are compared as doubles, so Integer 1 and Double 1.0 give 1.0 == 1.0, which is
            // true.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject first = (JSONObject) a;
            JSONObject second = (JSONObject) b;
            // With equal sizes, every key of the first being present and equal in the second means
            // the two key sets match.
            if (first.length() != second.length()) {
                return false;
            }
            Iterator<String> keys = first.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!second.has(key) || !valuesEqual(first.get(key), second.get(key))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray first = (JSONArray) a;
            JSONArray second = (JSONArray) b;
            // Arrays compare element by element, in order.
            if (first.length() != second.length()) {
                return false;
            }
            for (int i = 0; i < first.length(); i++) {
                if (!valuesEqual(first.get(i), second.get(i))) {
                    return false;
                }
            }
            return true;
        }
        // Anything else, mixed types included, falls back to equals, so a number and its string
        // form differ.
        return Objects.equals(a, b);
    }
}
