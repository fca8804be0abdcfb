package com.apptimize;

/**
 * Hands a new event state to p0's listeners.
 */
class fq extends Task {
    private final p0 manager;
    private final EventState state;

    fq(p0 manager, EventState state) {
        this.manager = manager;
        this.state = state;
    }

    @Override
    public void run() {
        for (h1 listener : manager.f) {
            listener.onEventState(state);
            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }
}
