/*
 * Static factories for Comparison values that hold class names rather than Class objects: create
 * forwards to createForWindow with no window id, and a null parent class gives a null parent name.
 */
package com.apptimize;

/**
 * The screen descriptors: an activity, a fragment in its activity, or an object such as a pager page at its
 * window (page) position.
 */
final class Comparisons {
    private Comparisons() {
    }

    static Comparison create(String kind, Class<?> screenClass, Class<?> parentClass) {
        return createForWindow(kind, screenClass, parentClass, null);
    }

    static Comparison createForWindow(String kind, Class<?> screenClass, Class<?> parentClass, Integer windowId) {
        return new Comparison(kind, screenClass.getName(), parentClass == null ? null : parentClass.getName(), windowId);
    }
}
