/*
 * Immutable id-and-name pair that round-trips through JSON. toJson writes both fields, fromJson
 * reads them back while tolerating absence or null, and the list helpers convert arrays one
 * element at a time. equals and hashCode compare both fields and treat null as a value, so
 * instances work as map keys and set members.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A result named by the config (a rule's outcome or a group's winning variant): an id and a name.
 */
public class NamedId {
    private final Long id;
    private final String name;

    public NamedId(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null id or name is simply not
        // written.
        json.put("", id);
        json.put("", name);
        return json;
    }

    public static NamedId fromJson(JSONObject json) {
        // The has/isNull check keeps an absent or JSON-null id as null, instead of optLong's
        // default of 0; optString with a null fallback does the same for the name.
        return new NamedId(json.has("") && !json.isNull("") ? json.optLong("") : null, json.optString("", null));
    }

    public static List<NamedId> listFromJson(JSONArray array) {
        List<NamedId> events = new ArrayList<NamedId>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Elements that aren't JSON objects are skipped silently, so the result can be shorter
            // than the array.
            if (json != null) {
                events.add(fromJson(json));
            }
        }
        return events;
    }

    public static JSONArray toJsonArray(List<NamedId> events) throws JSONException {
        JSONArray array = new JSONArray();
        for (NamedId event : events) {
            array.put(event.toJson());
        }
        return array;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NamedId)) {
            return false;
        }
        NamedId event = (NamedId) other;
        return Equality.areEqual(id, event.id) && Equality.areEqual(name, event.name);
    }

    @Override
    public int hashCode() {
        // The hash is 31 times the id hash plus the name hash, with a null field counting as 0;
        // for example, both fields null gives 0. This matches how equals treats nulls.
        return (id != null ? id.hashCode() : 0) * 31 + (name != null ? name.hashCode() : 0);
    }
}
