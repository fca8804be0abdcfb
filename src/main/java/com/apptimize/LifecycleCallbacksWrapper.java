/*
 * Forwards the application's activity lifecycle callbacks to a single ListenerRegistry, one call
 * each for created, started, resumed, paused and stopped.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application's activity lifecycle callbacks, handed to the ListenerRegistry of the view tracking.
 */
class LifecycleCallbacksWrapper implements Application.ActivityLifecycleCallbacks {
    final ListenerRegistry registry;

    LifecycleCallbacksWrapper(ListenerRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The Bundle is dropped because the registry's method takes only the activity; it uses
        // this event to register fragment callbacks.
        registry.onActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        registry.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        registry.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        registry.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        registry.onActivityStopped(activity);
    }

    /**
     * Nothing is forwarded for saved state or destruction, so registry listeners never hear of
     * either event.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
