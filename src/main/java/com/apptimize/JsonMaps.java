/*
 * Static helpers that turn org.json trees into HashMap and ArrayList trees and back. They recurse
 * through nested objects and arrays, and they map JSONObject.NULL to Java null in one direction
 * and back to the marker in the other. parseMap and toStringMap read only one level and convert
 * each value on its own.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between org.json values and plain HashMap / ArrayList trees (Serializable, so that they travel in Bundles).
 */
final class JsonMaps {
    private JsonMaps() {
    }

    /** JSONObject to a HashMap; nested objects and arrays are converted too, JSON null becomes null. */
    @SuppressWarnings("unchecked")
    static <K, V> Map<K, V> toMap(JSONObject json) throws JSONException {
        Map<Object, Object> map = new HashMap<>();
        // Iteration follows the JSONObject's key order, which the HashMap does not keep.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // For example, {"a":[{"b":null}]} becomes a map whose list holds a map with b mapped
            // to null.
            map.put(key, fromJsonValue(json.get(key)));
        }
        // Unchecked cast: the keys are always Strings and the values are whatever conversion
        // produced, so the caller's K and V are not checked here.
        return (Map<K, V>) map;
    }

    /** JSONArray to an ArrayList, converting nested values. */
    @SuppressWarnings("unchecked")
    static <T> List<T> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJsonValue(array.get(i)));
        }
        // Unchecked cast as in toMap: the elements are not checked against T.
        return (List<T>) list;
    }

    /** Map to a JSONObject, converting nested maps and lists. */
    static JSONObject fromMap(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Non-string keys are stored under their String.valueOf form; for example, Integer 1
            // becomes "1".
            json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        }
        return json;
    }

    /** List to a JSONArray, converting nested maps and lists. */
    static JSONArray fromList(List<?> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object value : list) {
            // Nested lists and maps are converted, while strings, numbers and booleans go in as
            // they are.
            array.put(toJsonValue(value));
        }
        return array;
    }

    /** The object under key, with each value converted to type; an absent object gives an empty map. */
    static <T> Map<String, T> parseMap(String key, JSONObject json, Class<T> type) throws JSONException {
        Map<String, T> result = new HashMap<>();
        JSONObject object = json.optJSONObject(key);
        // An absent value, or one under the key that is not an object, gives an empty, mutable map
        // rather than null.
        if (object == null) {
            return result;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            // convert throws JSONException for a value it cannot turn into the type, and that ends
            // the whole parse.
            result.put(name, convert(object.get(name), type));
        }
        return result;
    }

    /** String values of a JSONObject; other values are turned into their strings. */
    static Map<String, String> toStringMap(JSONObject json) {
        Map<String, String> result = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // JSON null becomes Java null, and other values become their text; for example, the
            // number 3 becomes "3".
            result.put(key, json.isNull(key) ? null : json.optString(key));
        }
        return result;
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // Strings, numbers and booleans pass through; only the NULL marker is replaced.
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Map) {
            return fromMap((Map<?, ?>) value);
        }
        if (value instanceof List) {
            return fromList((List<?>) value);
        }
        // The reverse of fromJsonValue: Java null becomes the NULL marker so the key is still
        // written.
        return value == null ? JSONObject.NULL : value;
    }

    private static <T> T convert(Object value, Class<T> type) throws JSONException {
        // A value that is already of the wanted type is returned as it is.
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        // A number of another class is converted to the wanted boxed type; for example, Integer 5
        // read as Long gives 5L, and Double 2.7 read as Integer gives 2, truncated.
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Long.class) {
                return type.cast(number.longValue());
            }
            if (type == Integer.class) {
                return type.cast(number.intValue());
            }
            if (type == Double.class) {
                return type.cast(number.doubleValue());
            }
        }
        // Anything else, such as a string read as Long, fails with the value's text as the
        // message.
        throw new JSONException(String.valueOf(value));
    }
}
