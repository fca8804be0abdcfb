/*
 * A view node for adapter views. It subscribes to its adapter's data events, so AdapterViewVisitor
 * can post a refresh of this node's children.
 */
package com.apptimize;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * The node of an adapter view: when the adapter's data change, its children are collected again.
 */
class AdapterViewNode extends ViewTracker {
    AdapterViewNode(View view, ParentNode owner, Integer index, HookConfig factory) {
        super(view, owner, index, factory);
        // The cast requires an AdapterView. The observer is registered only here, so an adapter
        // set on the view after the node is built is not watched.
        Adapter adapter = ((AdapterView<?>) view).getAdapter();
        if (adapter != null) {
            adapter.registerDataSetObserver(new AdapterViewVisitor(factory.getUiDispatcher(), this));
        }
    }
}
