package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The segment conditions of a node, kept under their own key of the node's JSON. */
public class Context2 extends Scope {
    public Context2(List<Condition> conditions) {
        super(conditions);
    }

    public static Context2 fromJson(JSONObject json, RuntimeContext context) throws JSONException {
        return new Context2(readConditions(json, "", context));
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        writeTo(json, "");
    }
}
