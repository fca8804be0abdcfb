/*
 * A HashFilter that carries a fixed string. Its JSON form is the base filter's JSON with the
 * prefix added.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Hashes a fixed prefix (a salt) into the chain. */
public class PrefixHashFilter extends HashFilter {
    static final String TYPE = "";

    private final String prefix;

    PrefixHashFilter(String prefix) {
        super(TYPE);
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Starts from the base JSON, which holds the type passed to the constructor.
        JSONObject json = super.toJson();
        json.put("", prefix);
        return json;
    }
}
