/*
 * A task that holds a tracked view and the item's new position. Running it sets the window id
 * first, so the update that follows, which uses the tracker's id generator, already sees the new
 * id.
 */
package com.apptimize;

/**
 * A pager item moved: its tracked view takes the new position as its window id and resolves its state again.
 */
class ItemChangeTask extends Task {
    @Override
    public void run() {
        view.setWindowId(newItemId);
        view.update(outer.tracker.idGenerator);
    }

    final ItemChangeListener outer;
    final int newItemId;
    final TrackedView view;

    ItemChangeTask(ItemChangeListener listener, Object item, int newItemId, TrackedView view) {
        this.outer = listener;
        this.newItemId = newItemId;
        this.view = view;
    }
}
