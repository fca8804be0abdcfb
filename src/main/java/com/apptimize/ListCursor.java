/*
 * Walks a list without copying or mutating it: each tail is a new cursor that shares the same
 * read-only view, with its index one higher.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * Immutable cursor over a list: the head item and the rest.
 */
final class ListCursor<T> {
    private final List<T> items;
    private final int index;

    private ListCursor(List<T> items, int index) {
        this.items = items;
        this.index = index;
    }

    static <T> ListCursor<T> of(List<T> items) {
        // A null list becomes an empty one, so isEmpty is true at once.
        return new ListCursor<T>(items != null ? Collections.unmodifiableList(items) : Collections.<T>emptyList(), 0);
    }

    boolean isEmpty() {
        return index >= items.size();
    }

    T head() {
        // Call only while isEmpty is false; past the end, get throws IndexOutOfBoundsException.
        return items.get(index);
    }

    ListCursor<T> tail() {
        return new ListCursor<T>(items, index + 1);
    }
}
