/*
 * Two callbacks: the session may start now, or it must wait.
 */
package com.apptimize;

/**
 * Hears that a session may start now, or must wait a little.
 */
interface StateListener {
    void onActivate();

    void onDelay();
}
