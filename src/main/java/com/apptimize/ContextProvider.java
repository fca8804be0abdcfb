/*
 * Holds the app context and the DashboardSender, which is set later through setTracker. Layouts
 * count as applicable only after the sender is set, and resolving a preview posts the callback to
 * the sender's dispatcher.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;

/**
 * The app's context for the visual editing: the resources the bindings convert with, and the readiness of the
 * layouts and preview requests, which are applied on the main thread once the dashboard link is set.
 */
class ContextProvider {
    private final Context context;
    private DashboardSender tracker;

    ContextProvider(Context context) {
        this.context = context;
    }

    Resources getResources() {
        return context.getResources();
    }

    void setTracker(DashboardSender tracker) {
        this.tracker = tracker;
    }

    /** Layouts can be applied once the dashboard link is set, so that their events have somewhere to go. */
    boolean canApply(List<?> layouts) {
        return tracker != null;
    }

    /** A preview's layouts need nothing fetched first: the callback applies them on the main thread. */
    void resolve(List<Visit> visits, BindingsCallback callback) {
        // Requires setTracker to have been called, which is what canApply checks. The visits are
        // not read, and the callback runs on the dispatcher.
        tracker.dispatcher.post(callback);
    }
}
