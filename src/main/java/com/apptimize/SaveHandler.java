/*
 * Narrows ReloadHandler in two ways: fetchValue supplies no JSON value (it returns null), and
 * isOptional reports the handler as optional. Everything else is inherited.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * EventRecorder's state under its former setting: loaded once if present, and removed at the next save.
 */
class SaveHandler extends ReloadHandler {

    SaveHandler(EventRecorder recorder, RuntimeContext env) {
        super(recorder, env);
    }

    @Override
    public JSONObject fetchValue() {
        return null;
    }

    @Override
    public boolean isOptional() {
        return true;
    }
}
