/*
 * Holds one finished event record. The constructor copies the fields out of an EventRecordBuilder
 * through that builder's static accessors, and toJson turns them into the JSON object that
 * DatabaseHelper.write stores as one row. The fields are final, so a record does not change after
 * build, apart from the contents of the shared attributes map.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class EventRecord {
    // Guard flag: always false.
    static boolean enabled;

    // A record made by a builder (EventRecordBuilder and its subclasses), stored by EventBuffer.
    final Owner owner;
    final String tag;
    final long startTime;
    final long endTime;
    final long interval;
    final long period;
    final long offset;
    final Map<String, Object> attributes;

    /**
     * Each value is read once from the builder; fields the builder never set arrive as 0 or null.
     */
    EventRecord(EventRecordBuilder<?, ?> builder) {
        this.owner = EventRecordBuilder.ownerOf(builder);
        this.tag = EventRecordBuilder.tagOf(builder);
        this.startTime = EventRecordBuilder.startTimeOf(builder);
        this.endTime = EventRecordBuilder.endTimeOf(builder);
        this.interval = EventRecordBuilder.intervalOf(builder);
        this.period = EventRecordBuilder.periodOf(builder);
        this.offset = EventRecordBuilder.offsetOf(builder);
        this.attributes = EventRecordBuilder.attributesOf(builder);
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
        // JSONObject.wrap converts the attributes map into a nested JSON value, while the times
        // are stored as plain numbers.
        json.put("", JSONObject.wrap(attributes));
        return json;
    }
}
