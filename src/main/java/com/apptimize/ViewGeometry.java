/*
 * Static helpers for a view's placement in its window and for whether it is on screen.
 */
package com.apptimize;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * Where a view is in its window, and whether it shows on the screen.
 */
final class ViewGeometry {
    private ViewGeometry() {
    }

    /** What to add to the view's left and top to get its place in the window. */
    static Point getOffset(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Window location minus the view's left and top. For example, at (100, 250) in the window
        // with left 20 and top 50, this gives (80, 200).
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    static Object getVisibility(View view) {
        // A boxed Boolean: true only if the view and its ancestors are shown and some part of it
        // is visible.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }
}
