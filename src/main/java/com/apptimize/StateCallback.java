/*
 * Advances a SessionController's state under its monitor. On activation, a WAITING session becomes
 * ACTIVE and is activated, a DEFERRED one runs its deferred work, and other states are ignored. A
 * delay reschedules the controller's timer with 5.
 */
package com.apptimize;

class StateCallback implements StateListener {

    final SessionController controller;

    StateCallback(SessionController controller) {
        this.controller = controller;
    }

    @Override
    public void onActivate() {
        synchronized (controller) {
            if (controller.state == SessionState.WAITING) {
                controller.state = SessionState.ACTIVE;
                controller.activate();
            } else if (controller.state == SessionState.DEFERRED) {
                controller.runDeferred();
            }
        }
    }

    @Override
    public void onDelay() {
        controller.timer.schedule(5L);
    }
}
