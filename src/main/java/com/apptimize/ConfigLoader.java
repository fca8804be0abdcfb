package com.apptimize;

import org.json.JSONObject;

/**
 * The config under its former setting: loaded once if present, and removed at the next save.
 */
class ConfigLoader extends ConfigSaver {

    /**
     * Passes both arguments straight to the ConfigSaver constructor.
     */
    ConfigLoader(ConfigManager manager, RuntimeContext env) {
        super(manager, env);
    }

    @Override
    public JSONObject fetchValue() {
        // Always null, so this class never supplies a value of its own.
        return null;
    }

    @Override
    public boolean isOptional() {
        return true;
    }
}
