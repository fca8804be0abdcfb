/*
 * A task that carries one message, which run logs at debug level under DataStore's tag.
 */
package com.apptimize;

/**
 * Completion of a re-evaluation that a change of attributes caused: logs what caused it.
 */
class AttributeReevaluationDoneTask extends Task {
    final String message;

    AttributeReevaluationDoneTask(DataStore outer, String message) {
        this.message = message;
    }

    @Override
    public void run() {
        Log.debug(DataStore.n, message);
    }
}
