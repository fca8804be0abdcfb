/*
 * Contract for registering a ForegroundListener and reporting whether this listener is active.
 */
package com.apptimize;

public interface Listener {
    void register(ForegroundListener l);

    boolean isActive();
}
