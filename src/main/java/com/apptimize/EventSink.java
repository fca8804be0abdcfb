/*
 * Thread-safe collector: accept appends under the instance lock, and getValues returns a copy
 * taken under the same lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the values handed to it, in order.
 */
class EventSink {
    private final List<Object> values = new ArrayList<Object>();

    static EventSink create() {
        return new EventSink();
    }

    synchronized void accept(Object value) {
        values.add(value);
    }

    synchronized List<Object> getValues() {
        // Returning a copy lets the caller iterate while other threads keep adding.
        return new ArrayList<Object>(values);
    }
}
