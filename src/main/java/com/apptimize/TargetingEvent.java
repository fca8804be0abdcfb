/*
 * Event record carrying an integer level, a set of long keys and a list of filter values taken
 * from its builder, and writing all three into the base record's JSON.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** A level, a set of keys and the filter values that apply. */
class TargetingEvent extends EventRecord {
    final int level;
    final Set<Long> keys;
    final List<FilterValue> filters;

    TargetingEvent(TargetingBuilder<?> builder) {
        super(builder);
        this.level = TargetingBuilder.levelOf(builder);
        this.keys = TargetingBuilder.keysOf(builder);
        this.filters = TargetingBuilder.filtersOf(builder);
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // The level goes in as a plain number; the set and the list are wrapped into JSON arrays.
        json.put("", level);
        json.put("", JSONObject.wrap(keys));
        json.put("", JSONObject.wrap(filters));
        return json;
    }
}
