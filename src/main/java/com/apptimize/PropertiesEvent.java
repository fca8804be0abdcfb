package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A named set of properties. */
class PropertiesEvent extends Event2 {
    final String name;
    final Map<String, Object> properties;

    PropertiesEvent(PropertiesBuilder<?> builder) {
        super(builder);
        this.name = PropertiesBuilder._access$1100(builder);
        this.properties = PropertiesBuilder._access$1200(builder);
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("", name);
        json.put("", JSONObject.wrap(properties));
        return json;
    }
}
