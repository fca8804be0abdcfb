/*
 * Leaf tree node holding a half-open bucket range read from JSON; optInt turns a missing bound
 * into zero. It has no children and dispatches itself to the criteria.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A variant of a bucketing node: the range of buckets [lowerBound, upperBound) that falls to it. */
public class Variant implements TreeNode {
    private final int lowerBound;
    private final int upperBound;

    Variant(int lowerBound, int upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public static Variant fromJson(JSONObject json, RuntimeContext context) {
        return new Variant(json.optInt(""), json.optInt(""));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", lowerBound);
        json.put("", upperBound);
        return json;
    }

    /** Whether a bucket of BucketingConfig.bucket falls to this variant. */
    public boolean contains(int bucket) {
        // The lower bound is inclusive and the upper exclusive. With bounds 20 and 50, bucket 20
        // falls in and bucket 50 does not; equal bounds contain nothing.
        return bucket >= lowerBound && bucket < upperBound;
    }

    @Override
    public List<TreeNode> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public boolean matches(Criteria criteria) {
        return criteria.test(this);
    }
}
