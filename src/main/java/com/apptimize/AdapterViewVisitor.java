/*
 * Turns adapter data events into UI work: each change or invalidation posts an
 * AdapterViewUpdateTask for the node through the dispatcher instead of updating the node inline.
 */
package com.apptimize;

import android.database.DataSetObserver;

/**
 * Observes the adapter of an adapter view and refreshes the view's node when the data change.
 */
class AdapterViewVisitor extends DataSetObserver {
    final UiDispatcher dispatcher;
    final AdapterViewNode node;

    AdapterViewVisitor(UiDispatcher dispatcher, AdapterViewNode node) {
        this.dispatcher = dispatcher;
        this.node = node;
    }

    @Override
    public void onChanged() {
        dispatcher.post(new AdapterViewUpdateTask(this, node));
    }

    @Override
    public void onInvalidated() {
        // An invalidation is handled exactly like a change, and every event posts its own task.
        dispatcher.post(new AdapterViewUpdateTask(this, node));
    }
}
