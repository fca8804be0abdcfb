/*
 * Carries the id captured when the request was made and the visits gathered for it. run acts only
 * if that id is still the generator's current one.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * What a preview request needs is ready: its layouts are applied to the tracked views, unless other layouts came
 * in since the request (the version it was made at is no longer the current one).
 */
class BindingsCallback extends Task {
    @Override
    public void run() {
        if (!Equality.areEqual(windowAddress, outer.idGenerator.currentId())) {
            Log.debug(ScreenTracker.TAG, "" + windowAddress);
            return;
        }
        List<JSONObject> layouts = new ArrayList<JSONObject>();
        for (Visit visit : visits) {
            layouts.add(visit.toJson());
        }
        outer.idGenerator.update(layouts);
        // The generator is updated first, so assignIds runs against the new layouts. Events are
        // flushed only after every view has its ids.
        for (TrackedView view : outer.getAllViews()) {
            view.assignIds(outer.idGenerator);
        }
        outer.flushEvents();
    }

    final ScreenTracker outer;
    final Integer windowAddress;
    final List<Visit> visits;

    BindingsCallback(ScreenTracker screenTracker, Integer windowAddress, List<Visit> visits) {
        this.outer = screenTracker;
        this.windowAddress = windowAddress;
        this.visits = visits;
    }
}
