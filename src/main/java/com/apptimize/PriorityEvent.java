package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A value with a priority. */
class PriorityEvent extends Event2 {
    final long priority;
    final FilterValue value;

    PriorityEvent(PriorityBuilder<?> builder) {
        super(builder);
        this.priority = PriorityBuilder._access$1300(builder);
        this.value = PriorityBuilder._access$1400(builder);
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("", priority);
        json.put("", JSONObject.wrap(value));
        return json;
    }
}
