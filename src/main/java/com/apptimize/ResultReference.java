/*
 * A Flags subclass holding a NamedId. Its kind is a constant, and its JSON is the base JSON with
 * the result's JSON added.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Member of an experiment group that points at a result: the group applies when that result is among the results of
 * the evaluated config.
 */
public class ResultReference extends Flags {
    static final String KIND = "";

    private final NamedId result;

    public ResultReference(String name, NamedId result) {
        super(name);
        this.result = result;
    }

    /** The result this member points at. */
    public NamedId getResult() {
        return result;
    }

    @Override
    String getKind() {
        return KIND;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = toJsonBase();
        // A null result puts null, which removes the key, so the output then has no result entry.
        json.put("", result != null ? result.toJson() : null);
        return json;
    }
}
