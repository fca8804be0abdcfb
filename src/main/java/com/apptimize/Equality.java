/*
 * Null-safe equality helpers: areEqual defers to Objects.equals, while mapsEqual walks two maps
 * and their nested maps and treats numbers of different boxed types as equal when their values
 * match.
 */
package com.apptimize;

import java.util.Map;
import java.util.Objects;

final class Equality {
    private Equality() {
    }

    static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Deep compare of two maps; numbers compare by value. */
    static boolean mapsEqual(Map<String, Object> a, Map<String, Object> b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (Map.Entry<String, Object> entry : a.entrySet()) {
            // containsKey is checked apart from the value so that a key mapped to null is not
            // taken as equal to a missing key.
            if (!b.containsKey(entry.getKey()) || !valuesEqual(entry.getValue(), b.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // Comparing as double makes Integer 1, Long 1L and Double 1.0 equal; longs above 2^53
            // lose precision in the conversion, and NaN never equals itself.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof Map && b instanceof Map) {
            return mapsEqual((Map<String, Object>) a, (Map<String, Object>) b);
        }
        // All other values, lists included, use Objects.equals, so numbers inside a list are not
        // compared by value.
        return Objects.equals(a, b);
    }
}
