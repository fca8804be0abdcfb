/*
 * Passes each event's value to the sink only while the installed callback returns true, and always
 * reports the event as handled.
 */
package com.apptimize;

class EventForwarder extends BaseListener {
    private final EventSink sink;
    private BooleanSource callback;

    public EventForwarder(EventSink sink) {
        super();

        this.sink = sink;
    }

    @Override
    public boolean handleEvent(Event event) {
        if (callback.get() == true) {
            this.sink.accept(event.getValue());
        }

        return true;
    }

    /**
     * Must be called before any event arrives, because handleEvent reads the callback without a
     * null check.
     */
    static BooleanSource setCallback(EventForwarder forwarder, BooleanSource callback) {
        forwarder.callback = callback;
        return callback;
    }
}
