/*
 * Holds a SessionState and two tasks: activate runs the start task, runDeferred marks the session
 * ACTIVE and runs the deferred task. The timer's job calls listener.onActivate, so a timed run
 * reaches the listener exactly as an immediate one does.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Starts a session once its listener hears that it may; told to wait, the listener hears again a little later.
 * In the DEFERRED state an activation runs the deferred work instead, and the session becomes active.
 */
class SessionController {
    /**
     * Starts at WAITING; in the code shown only runDeferred changes it.
     */
    SessionState state = SessionState.WAITING;
    final StateListener listener;
    final ScheduledJob timer;
    private final Task start;
    private final Task deferredWork;

    SessionController(ScheduledExecutorService executor, Task start, Task deferredWork) {
        this.start = start;
        this.deferredWork = deferredWork;
        // The listener field is assigned before the timer is built, so the timer's task always
        // finds it set.
        this.listener = new StateCallback(this);
        this.timer = new ScheduledJob(executor, new Task() {
            @Override
            public void run() {
                listener.onActivate();
            }
        });
    }

    void activate() {
        start.run();
    }

    void runDeferred() {
        // The state turns ACTIVE before the deferred work runs, so code reached from that work
        // already sees an active session.
        state = SessionState.ACTIVE;
        deferredWork.run();
    }
}
