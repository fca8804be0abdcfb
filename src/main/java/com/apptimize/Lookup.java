/*
 * Holds a fixed set of key-value facts. The constructor copies the given map into a new HashMap
 * and wraps the copy read-only, so later changes to the caller's map are never seen. getAll can
 * hand the map out without letting callers change it.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Built-in values by key (facts of the device and app), read by the rules and by the store's built-in attributes.
 */
public class Lookup {
    private final Map<String, Object> values;

    public Lookup(Map<String, Object> values) {
        // A null argument throws NullPointerException from the HashMap copy.
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public boolean hasKey(String key) {
        return values.containsKey(key);
    }

    public Object get(String key) {
        // null means either an absent key or a key stored with null; hasKey tells the two apart.
        return values.get(key);
    }

    /** Every value, by key. */
    public Map<String, Object> getAll() {
        return values;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Lookup && Equality.mapsEqual(values, ((Lookup) obj).values);
    }

    @Override
    public int hashCode() {
        // Only the keys are hashed, so values never affect the hash.
        return values.keySet().hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(values);
    }
}
