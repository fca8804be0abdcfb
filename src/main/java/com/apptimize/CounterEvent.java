/*
 * An EventRecord that also carries a count, a limit and a step; they are copied from the builder
 * at construction and added to the base JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A count with its limit and step. */
class CounterEvent extends EventRecord {
    final long count;
    final long limit;
    final long step;

    CounterEvent(CounterBuilder<?> builder) {
        super(builder);
        this.count = CounterBuilder.countOf(builder);
        this.limit = CounterBuilder.limitOf(builder);
        this.step = CounterBuilder.stepOf(builder);
    }

    @Override
    JSONObject toJson() throws JSONException {
        // Starts from the base record's JSON, so the three values extend it rather than replace
        // it.
        JSONObject json = super.toJson();
        json.put("", count);
        json.put("", limit);
        json.put("", step);
        return json;
    }
}
