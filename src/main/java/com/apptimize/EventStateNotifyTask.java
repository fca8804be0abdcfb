/*
 * A Task that delivers one event state to every listener registered on the ConfigEvaluator,
 * reading the manager's listener collection when it runs rather than when it is created.
 */
package com.apptimize;

/**
 * Hands a new event state to the ConfigEvaluator's listeners.
 */
class EventStateNotifyTask extends Task {
    private final ConfigEvaluator manager;
    private final EventState state;

    EventStateNotifyTask(ConfigEvaluator manager, EventState state) {
        this.manager = manager;
        this.state = state;
    }

    @Override
    public void run() {
        // Listeners are told in the collection's iteration order, and each gets the same state
        // object.
        for (EvaluationListener listener : manager.listeners) {
            listener.onEventState(state);
            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }
}
