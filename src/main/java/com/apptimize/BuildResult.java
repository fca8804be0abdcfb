/*
 * Extends the common record with a name taken from the builder and adds that name to the common
 * JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** The record a BaseBuilder makes: the common fields and a name. */
class BuildResult extends EventRecord {
    final String name;

    BuildResult(BaseBuilder<?> builder) {
        super(builder);
        this.name = BaseBuilder.nameOf(builder);
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("", name);
        return json;
    }
}
