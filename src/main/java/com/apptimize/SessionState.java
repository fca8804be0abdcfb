/*
 * The three states a SessionController moves through; it starts in WAITING and runDeferred sets
 * ACTIVE.
 */
package com.apptimize;

/**
 * States of a SessionController.
 */
enum SessionState {
    WAITING,
    ACTIVE,
    DEFERRED
}
