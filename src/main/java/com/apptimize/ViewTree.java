/*
 * Gives a container's child count, boxed as an Integer, for its description.
 */
package com.apptimize;

import android.view.ViewGroup;

/**
 * What the description of a container adds: the number of its children.
 */
final class ViewTree {
    private ViewTree() {
    }

    static Object describe(ViewGroup group) {
        return group.getChildCount();
    }
}
