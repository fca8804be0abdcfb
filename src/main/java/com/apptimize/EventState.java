/*
 * Immutable snapshot of event recording, held as an id-to-entry map, an ordered list and a
 * version, with toMap and fromMap converting it to and from JSON. The constructor copies its
 * arguments into unmodifiable collections, so a state can be shared between threads and the
 * caller's collections can change later without affecting it. fromMap needs the RuntimeContext to
 * rebuild each Subscription.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventRecorder's state (immutable): the entries of the experiments the user is in, by experiment id, the entries
 * still to be uploaded, and the version of the state.
 */
final class EventState {

    private final Map<Long, Subscription> entryMap;
    private final List<Subscription> entries;
    private final long version;

    EventState() {
        // A fresh state has no entries and version 0.
        this(new HashMap<Long, Subscription>(), new ArrayList<Subscription>(), 0);
    }

    EventState(Map<Long, Subscription> entryMap, List<Subscription> entries, long version) {
        // Copying before wrapping matters: wrapping alone would still show later changes that the
        // caller makes to its own map or list.
        this.entryMap = Collections.unmodifiableMap(new HashMap<>(entryMap));
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        this.version = version;
    }

    long getVersion() {
        return version;
    }

    /**
     * The returned collections are read-only, so put or add on them throws
     * UnsupportedOperationException.
     */
    Map<Long, Subscription> getEntryMap() {
        return entryMap;
    }

    List<Subscription> getEntries() {
        return entries;
    }

    JSONObject toMap() throws JSONException {
        JSONObject entryMapJson = new JSONObject();
        for (Map.Entry<Long, Subscription> entry : entryMap.entrySet()) {
            // JSON object keys are strings, so each id is written in decimal, e.g. 42L becomes
            // "42".
            entryMapJson.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
        }
        JSONArray entriesJson = new JSONArray();
        for (Subscription entry : entries) {
            entriesJson.put(entry.toJson());
        }
        JSONObject json = new JSONObject();
        json.put("", entryMapJson);
        json.put("", entriesJson);
        json.put("", version);
        return json;
    }

    static EventState fromMap(JSONObject json, RuntimeContext context) throws JSONException {
        Map<Long, Subscription> entryMap = new HashMap<>();
        JSONObject entryMapJson = json.getJSONObject("");
        Iterator<String> ids = entryMapJson.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            try {
                // Ids are parsed back with parseLong; a key that is not a decimal long, such as
                // "4x", becomes a JSONException carrying that key, so callers handle a single
                // exception type.
                entryMap.put(Long.parseLong(id), Subscription.fromJson(entryMapJson.getJSONObject(id), context));
            } catch (NumberFormatException ex) {
                throw new JSONException("" + id);
            }
        }
        List<Subscription> entries = new ArrayList<>();
        JSONArray entriesJson = json.getJSONArray("");
        for (int i = 0; i < entriesJson.length(); i++) {
            // Entries are read in array order, which keeps the list order that toMap wrote.
            entries.add(Subscription.fromJson(entriesJson.getJSONObject(i), context));
        }
        // A missing or non-numeric version makes getLong throw JSONException.
        return new EventState(entryMap, entries, json.getLong(""));
    }
}
