/*
 * Connects ConfigManager's config to stored JSON. fetchValue turns the manager's current
 * ExperimentState2 into JSON for saving. applyValue parses saved JSON back into an
 * ExperimentState2 and installs it as the manager's config.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The setting that keeps ConfigManager's config: saves it as JSON and loads it back.
 */
class ConfigSaver extends StoredSetting<JSONObject> {

    final ConfigManager manager;
    final RuntimeContext env;

    ConfigSaver(ConfigManager manager, RuntimeContext env) {
        this.manager = manager;
        this.env = env;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public JSONObject fetchValue() throws JSONException {
        ExperimentState2 config = manager.getConfig();
        // No config yet gives null rather than an empty JSON object.
        return config == null ? null : config.toJson();
    }

    @Override
    public void applyValue(JSONObject json) {
        // When nothing was stored, the manager's config is left untouched.
        if (json == null) {
            return;
        }
        try {
            ExperimentState2 config = ExperimentState2.fromJson(json, env);
            // The assignment happens under the manager's own monitor, and only after parsing has
            // succeeded, so a bad document never replaces the current config.
            synchronized (manager) {
                manager.config = config;
            }
        } catch (JSONException ex) {
            Log.error(ConfigManager.TAG, "", ex);
            env.getReporter().recordError(Status.FAILED, ex);
        } catch (MissingKeyException ex) {
            Log.error(ConfigManager.TAG, "", ex);
            env.getReporter().recordError(Status.FAILED, ex);
        }
    }
}
