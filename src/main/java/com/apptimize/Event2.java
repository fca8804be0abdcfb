package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class Event2 {
    // Opaque-predicate flag of the obfuscated code: always false.
    static boolean enabled;

    // A record made by a builder (BaseBuilder2 and its subclasses), stored by EventBuffer.
    final Owner owner;
    final String tag;
    final long startTime;
    final long endTime;
    final long interval;
    final long period;
    final long offset;
    final Map<String, Object> attributes;

    Event2(BaseBuilder2<?, ?> builder) {
        this.owner = BaseBuilder2.ownerOf(builder);
        this.tag = BaseBuilder2.tagOf(builder);
        this.startTime = BaseBuilder2.startTimeOf(builder);
        this.endTime = BaseBuilder2.endTimeOf(builder);
        this.interval = BaseBuilder2.intervalOf(builder);
        this.period = BaseBuilder2.periodOf(builder);
        this.offset = BaseBuilder2.offsetOf(builder);
        this.attributes = BaseBuilder2.attributesOf(builder);
    }

    /** The record as the event table stores it. */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", tag);
        json.put("", startTime);
        json.put("", endTime);
        json.put("", interval);
        json.put("", period);
        json.put("", offset);
        json.put("", JSONObject.wrap(attributes));
        return json;
    }
}
