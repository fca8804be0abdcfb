package com.apptimize;

import java.util.ArrayList;

/**
 * The screens a tracked activity, fragment or object stands for, as reported to the store.
 */
class ScreenList extends ArrayList<Comparison> {
    final ViewTracker2 outer;

    ScreenList(ViewTracker2 outer, Comparison screen) {
        this.outer = outer;
        add(screen);
    }
}
