/*
 * A task that disposes one ViewInfo node when run, keeping the ViewRemovalHandler that created it.
 */
package com.apptimize;

class NodeDisposeTask extends Task {
    @Override
    public void run() {
        node.dispose();
    }

    final ViewInfo node;

    NodeDisposeTask(ViewRemovalHandler handler, ViewInfo node) {
        this.outer = handler;
        this.node = node;
    }

    final ViewRemovalHandler outer;
}
