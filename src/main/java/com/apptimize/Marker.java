package com.apptimize;

/**
 * A marker interface with no methods.
 */
public interface Marker {
}
