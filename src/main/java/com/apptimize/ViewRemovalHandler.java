/*
 * Listens to a view's attach state and, on each change, posts a task for its node to the UI
 * dispatcher.
 */
package com.apptimize;

import android.view.View;

/**
 * Follows a tracked view in and out of its window: when it leaves, its node puts back the app's values;
 * when it comes back, the node applies its state again.
 */
class ViewRemovalHandler implements View.OnAttachStateChangeListener {
    final UiDispatcher dispatcher;
    final ViewInfo node;

    ViewRemovalHandler(UiDispatcher dispatcher, ViewInfo node) {
        this.dispatcher = dispatcher;
        this.node = node;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // The update runs later on the dispatcher, not inside the attach callback.
        dispatcher.post(new NodeUpdateTask(this, node));
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // A dispose task is posted the same way, and each detach posts a new one.
        dispatcher.post(new NodeDisposeTask(this, node));
    }
}
