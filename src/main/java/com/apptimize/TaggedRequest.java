/*
 * Event record for a request that carries a set of ids and a list of filters read from its
 * builder, and adds both to the base record's JSON.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** A request for the given ids, narrowed by filters. */
class TaggedRequest extends EventRecord {
    final Set<Long> ids;
    final List<Filter> filters;

    TaggedRequest(TaggedRequestBuilder<?> builder) {
        super(builder);
        this.ids = TaggedRequestBuilder.idsOf(builder);
        this.filters = TaggedRequestBuilder.filtersOf(builder);
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // JSONObject.wrap turns the set into a JSON array.
        json.put("", JSONObject.wrap(ids));
        json.put("", JSONObject.wrap(filters));
        return json;
    }
}
