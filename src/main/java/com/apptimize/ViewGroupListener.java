/*
 * A method callback that passes the item an instantiateItem call returned, together with the
 * position it was given, to the PagerTracker.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hears a pager adapter's instantiateItem(ViewGroup, int): the item it returned is at that position.
 */
class ViewGroupListener extends MethodCallback {
    final PagerTracker tracker;

    ViewGroupListener(PagerTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        // The position is the second argument; the returned item comes from
        // HookController.getResult, not from the arguments.
        tracker.recordItem(HookController.getResult(), (Integer) args[1]);
    }

    // one listener per pager tracker
    @Override
    public boolean equals(Object other) {
        // Equal when both wrap the same tracker instance, so a set of callbacks keeps one per
        // tracker.
        return other instanceof ViewGroupListener && ((ViewGroupListener) other).tracker == tracker;
    }

    @Override
    public int hashCode() {
        return tracker.hashCode();
    }
}
