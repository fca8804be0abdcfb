/*
 * JSON object for one declared variable: the given name, the type read through VariableAccessor,
 * and the given value.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variable the app declared, for the dashboard: its name, type and value.
 */
class VariableEntry extends JSONObject {
    VariableEntry(MessageRouter router, ApptimizeVar<?> variable, String name, Object value) throws JSONException {
        put("", name);
        put("", VariableAccessor.getType(variable));
        put("", value);
    }
}
