/*
 * Calls each of the evaluator's listeners in turn.
 */
package com.apptimize;

/**
 * Tells the ConfigEvaluator's listeners that another process announced a new event state.
 */
class RemoteEventStateNotifyTask extends Task {
    private final ConfigEvaluator manager;

    RemoteEventStateNotifyTask(ConfigEvaluator manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (EvaluationListener listener : manager.listeners) {
            listener.onRemoteEventState();
            // Checked after each listener, so once the flag is set no further listener is told.
            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }
}
