/*
 * Immutable carrier of one value of any type, set once in the constructor.
 */
package com.apptimize;

/**
 * An event passed along a chain of BaseListeners, carrying a value.
 */
class Event {
    private final Object value;

    Event(Object value) {
        this.value = value;
    }

    Object getValue() {
        return value;
    }
}
