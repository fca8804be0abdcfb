/*
 * Accumulates named double values together with a counter, and round-trips both through JSON.
 * Every mutator is synchronized on the instance. add and set drop their input while the counter is
 * zero, so increment or reset must run first. add sums into any earlier value and set overwrites
 * it. JSON keys and log messages come from a static table of masked strings.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricSnapshot {
    private static final String TAG = MetricSnapshot.class.getSimpleName();

    /**
     * Per-name values filled by add and set, or loaded by fromJson.
     */
    private final HashMap<String, Double> values = new HashMap<String, Double>();
    /**
     * Zero means nothing has been counted yet, and add and set ignore values until this changes.
     */
    private long count = 0;

    /**
     * JSON keys and log messages, unmasked once when the class loads.
     */
    private static final String[] strings = {
            unmask(""),
            unmask(""),
            unmask(""),
            unmask(""),
            unmask(""),
            unmask(""),
            unmask(""),
            unmask("")
    };

    private MetricSnapshot() {
    }

    public static MetricSnapshot create() {
        return new MetricSnapshot();
    }

    public static MetricSnapshot fromJson(JSONObject json) throws JSONException {
        boolean flag = RuntimeConfig.flag;
        MetricSnapshot snapshot = new MetricSnapshot();
        snapshot.count = json.getLong(strings[6]);

        JSONObject values = json.getJSONObject(strings[7]);
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            snapshot.values.put(key, values.getDouble(key));

            if (flag) {
                break;
            }
        }

        return snapshot;
    }

    /**
     * Writes the values as a nested object and the counter as a long; being synchronized, both
     * come from the same moment.
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(strings[1], new JSONObject(values));
        json.put(strings[0], count);
        return json;
    }

    synchronized void increment() {
        count++;
    }

    synchronized void reset() {
        // Sets the counter to 1 rather than 0, so add and set keep accepting values; stored values
        // are not cleared.
        count = 1;
    }

    /**
     * A new name stores value as given, and a known name gets the sum, e.g. add of 2.5 then 1.5
     * leaves 4.0.
     */
    synchronized void add(String name, double value) {
        if (count == 0) {
            Log.info(TAG, strings[5]);
            return;
        } else {
            Log.debug(TAG, strings[4]);
        }

        Double existing = values.get(name);
        if (existing == null) {
            values.put(name, value);

            if (!RuntimeConfig.flag) {
                return;
            }
        }

        values.put(name, value + existing);
    }

    synchronized void set(String name, double value) {
        if (count == 0) {
            Log.info(TAG, strings[3]);
            return;
        } else {
            Log.debug(TAG, strings[2]);
        }

        values.put(name, value);
    }

    // strings are stored masked with a repeating five-value XOR key
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The key cycles by position, e.g. index 6 gives 6 % 5 = 1 and is XORed with 41.
            switch (i % 5) {
                case 0:
                    mask = 2;
                    break;
                case 1:
                    mask = 41;
                    break;
                case 2:
                    mask = 80;
                    break;
                case 3:
                    mask = 78;
                    break;
                default:
                    mask = 103;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interned so that equal keys share a single String instance.
        return new String(chars).intern();
    }
}
