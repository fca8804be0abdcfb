/*
 * An EventRecord whose priority and value are read from a PriorityBuilder at construction and
 * added to the base record's JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A value with a priority. */
class PriorityEvent extends EventRecord {
    final long priority;
    final FilterValue value;

    PriorityEvent(PriorityBuilder<?> builder) {
        super(builder);
        this.priority = PriorityBuilder.priorityOf(builder);
        this.value = PriorityBuilder.filterValueOf(builder);
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("", priority);
        // wrap turns a null value into JSON null, so the entry is written instead of being
        // removed.
        json.put("", JSONObject.wrap(value));
        return json;
    }
}
