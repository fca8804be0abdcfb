/*
 * Contract for one view property: the view class that carries it, the method to hook, and how to
 * read and write its value on a given view.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reads and writes one property (T) of a view (V).
 */
public interface Accessor<T, V> {
    /** The view class that carries the property. */
    Class<V> getValueType();

    /** The method that sets the property (the one to hook). */
    Method getGetterMethod() throws NoSuchMethodException;

    void setValue(V view, T value);

    T getValue(V view);
}
