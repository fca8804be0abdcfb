/*
 * A deferred task that refreshes one AdapterViewNode when run, keeping a reference to the
 * AdapterViewVisitor that created it.
 */
package com.apptimize;

class AdapterViewUpdateTask extends Task {
    @Override
    public void run() {
        this.adapterViewNode.refresh();
    }

    final AdapterViewNode adapterViewNode;

    AdapterViewUpdateTask(AdapterViewVisitor visitor, AdapterViewNode adapterViewNode) {
        this.outer = visitor;
        this.adapterViewNode = adapterViewNode;
    }

    final AdapterViewVisitor outer;
}
