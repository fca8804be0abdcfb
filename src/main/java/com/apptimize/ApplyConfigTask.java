/*
 * Captures a config and its event arguments, then hands them unchanged to DataStore.b when run, on
 * whichever executor runs the task.
 */
package com.apptimize;

/**
 * Applies a config on the DataStore's serial executor.
 */
class ApplyConfigTask extends Task {
    /**
     * The fields are final, so the executor thread sees the values set in the constructor without
     * further synchronization.
     */
    final DataStore outer;
    final ExperimentsContainer container;
    final String eventName;
    final String eventValue;
    final boolean isHitEvent;

    ApplyConfigTask(DataStore outer, ExperimentsContainer container, String eventName, String eventValue, boolean isHitEvent) {
        this.outer = outer;
        this.container = container;
        this.eventName = eventName;
        this.eventValue = eventValue;
        this.isHitEvent = isHitEvent;
    }

    @Override
    public void run() {
        outer.b(container, eventName, eventValue, isHitEvent);
    }
}
