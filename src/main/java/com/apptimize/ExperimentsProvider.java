/*
 * A JSON array that is filled, when it is built, with the experiment ids of the router delegate's
 * current config snapshot; with no snapshot it stays empty.
 */
package com.apptimize;

import org.json.JSONArray;

/**
 * The ids of the experiments the user is in, for the dashboard's hello.
 */
class ExperimentsProvider extends JSONArray {
    ExperimentsProvider(SessionStartCallback callback) {
        ConfigSnapshot snapshot = callback.router.delegate.getConfigSnapshot();
        if (snapshot != null) {
            for (Long experimentId : snapshot.getExperimentIds()) {
                put(experimentId);
            }
        }
    }
}
