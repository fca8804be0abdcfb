/*
 * Base of the hash-chain filters, identified by a type string. fromJson builds a UserIdHashFilter
 * or a PrefixHashFilter for the known types and a plain HashFilter otherwise.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a bucketing node's hash chain (BucketingConfig.bucket), read from the node's JSON by its type.
 * A filter of a type this SDK does not know keeps its type name; bucketing rejects it.
 */
public class HashFilter {
    private final String type;

    HashFilter(String type) {
        this.type = type;
    }

    public static HashFilter fromJson(JSONObject json) {
        String type = json.optString("");
        if (type.equals(UserIdHashFilter.TYPE)) {
            return new UserIdHashFilter();
        }
        if (type.equals(PrefixHashFilter.TYPE)) {
            return new PrefixHashFilter(json.optString(""));
        }
        // An unknown type is kept as it was read, so toJson writes it back unchanged.
        return new HashFilter(type);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", type);
        return json;
    }

    @Override
    public String toString() {
        // The type string alone stands for the filter when it is printed.
        return type;
    }
}
