/*
 * Builds a Comparison step from the view's class name, a kind and an optional index.
 */
package com.apptimize;

/**
 * The path step of a view inside its parent.
 */
final class PathFactory {
    private PathFactory() {
    }

    static Comparison create(Class<?> viewClass, String kind, Integer index) {
        return new Comparison(kind, viewClass.getName(), null, index);
    }
}
