/*
 * Event record that copies a name, an EventData and a parameter map out of a ConditionBuilder and
 * appends them to the base record's JSON.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A tracked event: its name, its kind and its parameters. */
class ConditionEvent extends EventRecord {
    final String name;
    final EventData permission;
    final Map<String, Object> parameters;

    ConditionEvent(ConditionBuilder<?> builder) {
        super(builder);
        this.name = ConditionBuilder.nameOf(builder);
        this.permission = ConditionBuilder.permissionOf(builder);
        this.parameters = ConditionBuilder.parametersOf(builder);
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("", name);
        // Only the EventData's key is written, and a missing EventData becomes null.
        json.put("", permission == null ? null : permission.getKey());
        // JSONObject.wrap turns the map into its JSON form.
        json.put("", JSONObject.wrap(parameters));
        return json;
    }
}
