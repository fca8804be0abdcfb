/*
 * A list of screens that always starts with exactly one entry, added by the constructor.
 */
package com.apptimize;

import java.util.ArrayList;

/**
 * The screens a tracked activity, fragment or object stands for, as reported to the store.
 */
class ScreenList extends ArrayList<Comparison> {
    ScreenList(Comparison screen) {
        add(screen);
    }
}
