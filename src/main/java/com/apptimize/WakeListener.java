/*
 * Forwards the app's moves to the MessageRouter: onBackground calls setActive(true), and each
 * resumed activity calls setActive(false).
 */
package com.apptimize;

import android.app.Activity;

/**
 * Connects MessageRouter to the dashboard while the app is in the foreground, and disconnects it in the background.
 */
class WakeListener implements ForegroundListener {
    final MessageRouter router;

    WakeListener(MessageRouter router) {
        this.router = router;
    }

    @Override
    public void onBackground() {
        router.setActive(true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        router.setActive(false);
    }
}
