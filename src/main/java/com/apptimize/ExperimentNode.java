/*
 * Pairs an experiment's BucketingConfig with its variants so that a bucket number picks a variant
 * by position. The bucketing's segment and targeting conditions become the ConditionalScope's two
 * condition sets, and the variants are the node's children in the tree. toJson and fromJson write
 * and read the bucketing and the variant list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An experiment of the config tree: its bucketing node (targeting, segments, hash chain and the bucket range of each
 * variant) and its variants, the i-th variant taking the i-th bucket range. As a scope it is shown when any segment
 * condition holds and measured when all targeting conditions hold.
 */
public class ExperimentNode extends ConditionalScope implements TreeNode {
    private final BucketingConfig bucketing;
    private final List<Experiment3> variants;

    public ExperimentNode(BucketingConfig bucketing, List<Experiment3> variants) {
        super(bucketing.getSegmentConditions(), bucketing.getTargetingConditions());
        this.bucketing = bucketing;
        // Copied and wrapped so the variant order, which must line up with the bucket ranges,
        // cannot change later.
        this.variants = Collections.unmodifiableList(new ArrayList<Experiment3>(variants));
    }

    public BucketingConfig getBucketing() {
        return bucketing;
    }

    public List<Experiment3> getVariants() {
        return variants;
    }

    /** The variant whose bucket range holds the bucket, or null. */
    public Experiment3 variantFor(int bucket) {
        // Each bucketing child is cast to Variant; a child of another type fails with a
        // ClassCastException.
        List<TreeNode> ranges = bucketing.getChildren();
        // Walks both lists in step and stops at the shorter; for example with ranges holding
        // buckets 0-49 and 50-99, bucket 73 fails the first and matches the second, so the second
        // variant is returned. The first matching range wins, and ranges past the last variant are
        // never checked.
        for (int i = 0; i < ranges.size() && i < variants.size(); i++) {
            if (((Variant) ranges.get(i)).contains(bucket)) {
                return variants.get(i);
            }
            if (RuntimeState.stopLoops) {
                break;
            }
        }
        return null;
    }

    @Override
    public List<TreeNode> getChildren() {
        // A fresh list each call, so callers may change it without touching the variants.
        return new ArrayList<TreeNode>(variants);
    }

    @Override
    public boolean matches(Criteria criteria) {
        return criteria.test(this);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", bucketing.toJson());
        JSONArray variantsJson = new JSONArray();
        for (Experiment3 variant : variants) {
            variantsJson.put(variant.toJson());
        }
        json.put("", variantsJson);
        return json;
    }

    public static ExperimentNode fromJson(JSONObject json, RuntimeContext context) throws JSONException {
        List<Experiment3> variants = new ArrayList<Experiment3>();
        JSONArray variantsJson = json.optJSONArray("");
        if (variantsJson != null) {
            for (int i = 0; i < variantsJson.length(); i++) {
                variants.add(Experiment3.fromJson(variantsJson.getJSONObject(i), context));
            }
        }
        JSONObject bucketingJson = json.optJSONObject("");
        // A missing bucketing object is read from an empty one, so the node is always built; a
        // missing variant array gives no variants.
        return new ExperimentNode(BucketingConfig.fromJson(bucketingJson != null ? bucketingJson : new JSONObject(), context), variants);
    }
}
