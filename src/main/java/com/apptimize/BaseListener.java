/*
 * A true result is what lets a ChainedListener pass the event on to its next stage.
 */
package com.apptimize;

/**
 * A stage that handles the events passed along a chain; true when it has handled the event.
 */
abstract class BaseListener {
    public abstract boolean handleEvent(Event event);
}
