/*
 * A task that updates one ViewInfo node when run, keeping the ViewRemovalHandler that created it.
 */
package com.apptimize;

class NodeUpdateTask extends Task {
    @Override
    public void run() {
        this.node.update();
    }

    final ViewInfo node;

    NodeUpdateTask(ViewRemovalHandler handler, ViewInfo node) {
        this.outer = handler;
        this.node = node;
    }

    final ViewRemovalHandler outer;
}
