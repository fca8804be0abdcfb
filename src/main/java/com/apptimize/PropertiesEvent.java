/*
 * An EventRecord with a name and a property map, both taken from a PropertiesBuilder and added to
 * the base record's JSON.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A named set of properties. */
class PropertiesEvent extends EventRecord {
    final String name;
    final Map<String, Object> properties;

    PropertiesEvent(PropertiesBuilder<?> builder) {
        super(builder);
        this.name = PropertiesBuilder.nameOf(builder);
        this.properties = PropertiesBuilder.propertiesOf(builder);
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("", name);
        // wrap converts the map into a JSONObject, so nested values serialise with the record.
        json.put("", JSONObject.wrap(properties));
        return json;
    }
}
