/*
 * A JSONObject that fills itself, when built, from an ExperimentDefinition's variants, name and
 * type, the variants written as an array through NamedId.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON of an ExperimentDefinition: its name, its type and its variants.
 */
final class ExperimentDefinitionJson extends JSONObject {

    ExperimentDefinitionJson(ExperimentDefinition definition) throws JSONException {
        put("", NamedId.toJsonArray(definition.variants));
        put("", definition.experimentName);
        put("", definition.experimentType);
    }
}
