/*
 * On a pager item change, looks up the tracked view for the view or activity. Only if one exists
 * does it post an ItemChangeTask to the tracker's dispatcher and then flush the event queue.
 */
package com.apptimize;

class ItemChangeListener implements PagerItemListener {

    final ScreenTracker tracker;

    ItemChangeListener(ScreenTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void notifyChange(final Object viewOrActivity, final int newItemId) {
        final TrackedView ov = tracker.objectViews.getValue(viewOrActivity);
        if (ov != null) {
            tracker.dispatcher.post(new ItemChangeTask(this, viewOrActivity, newItemId, ov));
            tracker.eventQueue.flush();
        }
    }
}
