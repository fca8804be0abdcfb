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
        this.owner = BaseBuilder2._access$000(builder);
        this.tag = BaseBuilder2._access$100(builder);
        this.startTime = BaseBuilder2._access$200(builder);
        this.endTime = BaseBuilder2._access$300(builder);
        this.interval = BaseBuilder2._access$400(builder);
        this.period = BaseBuilder2._access$500(builder);
        this.offset = BaseBuilder2._access$600(builder);
        this.attributes = BaseBuilder2._access$700(builder);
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
