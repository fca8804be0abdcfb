/*
 * A StoredSetting bound to an EventRecorder. Fetching reads its current state's map. Applying
 * parses a stored map into an EventState and swaps it in under the recorder's lock.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The setting that keeps EventRecorder's state: saves it as JSON and loads it back.
 */
class ReloadHandler extends StoredSetting<JSONObject> {

    final EventRecorder recorder;
    final RuntimeContext env;

    ReloadHandler(EventRecorder recorder, RuntimeContext env) {
        this.recorder = recorder;
        this.env = env;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public JSONObject fetchValue() throws JSONException {
        return recorder.getCurrentState().toMap();
    }

    @Override
    public void applyValue(JSONObject json) {
        // When nothing is stored, the recorder's state stays as it is.
        if (json == null) {
            return;
        }
        try {
            // Parsing before the lock is taken keeps a failed parse from touching the current
            // state; the failure is logged and reported instead.
            EventState state = EventState.fromMap(json, env);
            synchronized (recorder) {
                recorder.currentState = state;
            }
        } catch (JSONException ex) {
            Log.error(EventRecorder.TAG, "", ex);
            env.getReporter().recordError(Status.ERROR, ex);
        }
    }
}
