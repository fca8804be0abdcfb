package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A count with its limit and step. */
class CounterEvent extends Event2 {
    final long count;
    final long limit;
    final long step;

    CounterEvent(CounterBuilder<?> builder) {
        super(builder);
        this.count = CounterBuilder._access$2000(builder);
        this.limit = CounterBuilder._access$2100(builder);
        this.step = CounterBuilder._access$2200(builder);
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("", count);
        json.put("", limit);
        json.put("", step);
        return json;
    }
}
