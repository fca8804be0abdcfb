/*
 * Pairs an Experiment3 with a MetricSnapshot and turns the pair into JSON and back; the counter
 * starts fresh unless one is passed in, as fromJson does.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's entry in one experiment: the experiment, and the metric counter that marks participation and sums
 * the values tracked while participating.
 */
final class Subscription {

    final Experiment3 experiment;
    final MetricSnapshot counter;

    Subscription(Experiment3 experiment) {
        this(experiment, MetricSnapshot.create());
    }

    Subscription(Experiment3 experiment, MetricSnapshot counter) {
        this.experiment = experiment;
        this.counter = counter;
    }

    /** Marks the user as participating: from now on the counter takes metric values. */
    void deactivate() {
        // Only increments the counter; each call adds one more.
        counter.increment();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Two nested objects, one per field; fromJson reads them back in the same shape.
        json.put("", experiment.toJson());
        json.put("", counter.toJson());
        return json;
    }

    static Subscription fromJson(JSONObject json, RuntimeContext context) throws JSONException {
        // getJSONObject throws a JSONException when a field is missing or not an object, so a
        // partial record fails as a whole; the context is needed only to rebuild the experiment.
        return new Subscription(Experiment3.fromJson(json.getJSONObject(""), context),
                MetricSnapshot.fromJson(json.getJSONObject("")));
    }
}
