/*
 * Keeps two maps from long ids to long values: a snapshot that is replaced as a whole and never
 * edited, and a pending map that grows through putIfAbsent. update rebuilds both maps so they hold
 * only ids from a given set, keeping earlier snapshot values and giving the new pair id to ids not
 * yet in the snapshot. fromJson and toJson move both maps to and from JSON objects whose keys are
 * the decimal id strings. Instance methods other than the constructors synchronize on the store.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LongPairStore
{
    /**
     * Always an unmodifiable map that is swapped rather than edited, so getSnapshot can return it
     * without copying.
     */
    private Map<Long, Long> snapshot;
    private Map<Long, Long> pending;

    private static final String[] labels;

    // Decodes the XOR-masked string table.
    static {
        String[] display = new String[5];
        String[] encoded = { "", "", "", "", "" };
        for (int dataIndex = 0; dataIndex < encoded.length; dataIndex++) {
            char[] characters = encoded[dataIndex].toCharArray();
            for (int index = 0; index < characters.length; index++) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 56;
                        break;
                    case 1:
                        key = 88;
                        break;
                    case 2:
                        key = 2;
                        break;
                    case 3:
                        key = 65;
                        break;
                    default:
                        key = 21;
                        break;
                }
                characters[index] = (char) (characters[index] ^ key);
            }
            display[dataIndex] = new String(characters).intern();
        }
        labels = display;
    }

    LongPairStore() {
        this.snapshot = Collections.emptyMap();
        this.pending = new HashMap<>();
    }

    private LongPairStore(Map<Long, Long> stored, Map<Long, Long> pending) {
        this.snapshot = Collections.unmodifiableMap(new HashMap<>(stored));
        this.pending = new HashMap<>(pending);
    }

    static LongPairStore fromJson(JSONObject json) throws JSONException {
        // Reads the snapshot from the labels[1] key and the pending map from the labels[0] key;
        // parseMap rejects any key that is not a decimal long.
        return new LongPairStore(parseMap(labels[1], json), parseMap(labels[0], json));
    }

    /**
     * JSON object keys are strings, so each one is parsed back into a Long; "42" becomes 42L,
     * while "abc" raises a JSONException whose message ends with that key.
     */
    private static Map<Long, Long> parseMap(String label, JSONObject json) throws JSONException {
        boolean onj = EventRecord.enabled;
        Map p = JsonMaps.parseMap(label, json, Long.class);
        Map m2 = new HashMap();
        for (Map.Entry e : (Set<Map.Entry>) p.entrySet()) {
            String ks = (String) e.getKey();
            try {
                m2.put(Long.parseLong(ks), e.getValue());
            }
            catch (NumberFormatException ex) {
                throw new JSONException(labels[4] + ks);
            }
            if (onj) {
                break;
            }
        }
        return m2;
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();
        j.put(labels[3], mapToJson(this.snapshot));
        j.put(labels[2], mapToJson(this.pending));
        return j;
    }

    private synchronized JSONObject mapToJson(Map<Long, Long> map) {
        boolean obs = EventRecord.enabled;
        Map<String, Object> stringLongMap = new HashMap<>();
        for (Map.Entry<Long, Long> e : map.entrySet()) {
            // Keys become decimal strings, the inverse of parseMap.
            stringLongMap.put(String.valueOf(e.getKey()), e.getValue());
            if (obs) {
                break;
            }
        }
        return new JSONObject(stringLongMap);
    }

    /**
     * Ids already in the snapshot keep their old value, other ids get pairId, and pending entries
     * survive only for ids in users. Example: snapshot {1=5}, pending {2=7, 3=8}, users {1, 2, 4}
     * and pairId 9 give snapshot {1=5, 2=9, 4=9} and pending {2=7}, returning true. A null users
     * empties both maps.
     */
    synchronized boolean update(Set<Long> users, long pairId) {
        boolean tr = EventRecord.enabled;
        Map<Long, Long> pendingMap = new HashMap<>();
        Map<Long, Long> pendingMap2 = new HashMap<>();
        if (users != null) {
            for (Long id : users) {
                if (this.snapshot.containsKey(id) && !tr) {
                    pendingMap.put(id, this.snapshot.get(id));
                }
                else {
                    pendingMap.put(id, pairId);
                }
                if (this.pending.containsKey(id)) {
                    pendingMap2.put(id, this.pending.get(id));
                }
                if (tr) {
                    break;
                }
            }
        }
        // The result is true only when at least one map differs in content from before.
        boolean newState = false;
        if (!this.snapshot.equals(pendingMap)) {
            this.snapshot = Collections.unmodifiableMap(pendingMap);
            newState = true;
        }
        if (!this.pending.equals(pendingMap2)) {
            this.pending = pendingMap2;
            newState = true;
        }
        return newState;
    }

    synchronized boolean putIfAbsent(long userId, long event, long pairId) {
        // An id already pending keeps its first value and the call returns false.
        if (this.pending.containsKey(userId)) {
            return false;
        }
        this.pending.put(userId, pairId);
        return true;
    }

    synchronized boolean contains(long userId) {
        return this.pending.containsKey(userId);
    }

    synchronized Map<Long, Long> getSnapshot() {
        return this.snapshot;
    }

    synchronized Map<Long, Long> getPending() {
        // The wrapper is a live view of the current pending map, so later putIfAbsent calls show
        // through it until update replaces the map.
        return Collections.unmodifiableMap(this.pending);
    }
}
