/*
 * Builds a JSON object that maps each experiment key of the current config snapshot to its variant
 * id, read through the callback's router delegate.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The experiment key to id map of the evaluated config, for the dashboard's hello.
 */
class VariantIdsJson extends JSONObject {
    VariantIdsJson(SessionStartCallback callback) {
        ConfigSnapshot snapshot = callback.router.delegate.getConfigSnapshot();
        // With no snapshot yet, the object stays empty.
        if (snapshot != null) {
            for (Map.Entry<String, Long> entry : snapshot.getVariantIds().entrySet()) {
                // A put that fails is logged and skipped, so the other entries still go in.
                try {
                    put(entry.getKey(), entry.getValue());
                } catch (JSONException ex) {
                    Log.warn(MessageRouter.logTag, "", ex);
                }
            }
        }
    }
}
