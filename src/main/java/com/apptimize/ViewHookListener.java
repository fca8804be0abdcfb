/*
 * A method callback that reports the pager's new item to the PagerTracker whenever the hooked
 * setter is called with an Integer first argument.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hears the item-setting method of a pager view: the pager moved to the item given first.
 */
class ViewHookListener extends MethodCallback {
    final PagerTracker tracker;

    ViewHookListener(PagerTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void invoke(Method method, Object target, Object[] args) {
        // A call with no arguments or with a non-Integer first argument is ignored.
        if (args.length > 0 && args[0] instanceof Integer) {
            tracker.notifyChange(target, (Integer) args[0]);
        }
    }

    // one listener per pager tracker
    @Override
    public boolean equals(Object other) {
        // Trackers are compared by identity, which agrees with hashCode using the tracker's own
        // hash.
        return other instanceof ViewHookListener && ((ViewHookListener) other).tracker == tracker;
    }

    @Override
    public int hashCode() {
        return tracker.hashCode();
    }
}
