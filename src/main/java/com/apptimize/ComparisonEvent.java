/*
 * Builds an event record that carries the comparisons taken from a VariantBuilder and adds them to
 * the base record's JSON form.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A list of comparisons. */
class ComparisonEvent extends EventRecord {
    final List<Comparison> comparisons;

    ComparisonEvent(VariantBuilder<?> builder) {
        super(builder);
        this.comparisons = VariantBuilder.comparisonsOf(builder);
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // A null comparison list is written as null instead of being serialized.
        json.put("", comparisons == null ? null : Comparison.serialize(comparisons));
        return json;
    }
}
