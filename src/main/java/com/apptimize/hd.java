package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * Immutable cursor over a list: the head item and the rest.
 */
final class hd<T> {
    private final List<T> items;
    private final int index;

    private hd(List<T> items, int index) {
        this.items = items;
        this.index = index;
    }

    static <T> hd<T> a(List<T> items) {
        return new hd<T>(items != null ? Collections.unmodifiableList(items) : Collections.<T>emptyList(), 0);
    }

    boolean isEmpty() {
        return index >= items.size();
    }

    T head() {
        return items.get(index);
    }

    hd<T> tail() {
        return new hd<T>(items, index + 1);
    }
}
