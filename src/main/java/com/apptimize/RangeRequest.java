/*
 * An EventRecord with two long bounds read from its builder and added to the base record's JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A request for the range between two bounds. */
class RangeRequest extends EventRecord {
    /**
     * Nothing here checks that the lower bound is below the upper one.
     */
    final long lowerBound;
    final long upperBound;

    RangeRequest(RangeRequestBuilder<?> builder) {
        super(builder);
        this.lowerBound = RangeRequestBuilder.lowerBoundOf(builder);
        this.upperBound = RangeRequestBuilder.upperBoundOf(builder);
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("", lowerBound);
        json.put("", upperBound);
        return json;
    }
}
