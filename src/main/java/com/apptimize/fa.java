package com.apptimize;

/**
 * Tells p0's listeners that another process announced a new event state.
 */
class fa extends Task {
    private final p0 manager;

    fa(p0 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (h1 listener : manager.f) {
            listener.onRemoteEventState();
            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }
}
