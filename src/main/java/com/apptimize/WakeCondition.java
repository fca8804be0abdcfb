/*
 * Tracks whether any activity of the application is started by counting starts and stops through
 * the lifecycle callbacks it registers, and remembers the last resumed activity. Resumes and
 * pauses are forwarded to events as they come. A stop that brings the count to zero clears the
 * resumed activity and fires onAppBackground, which hands the move to every registered
 * ForegroundListener.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's foreground and background, from its activities' lifecycle: the app is in the background while none of
 * its activities is started. Its listeners hear each resumed activity and each move to the background.
 */
class WakeCondition implements Listener, Application.ActivityLifecycleCallbacks {
    /**
     * Copy-on-write, so the events loops can run while another thread registers a listener,
     * without a ConcurrentModificationException.
     */
    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    private int started;
    /**
     * Cleared when the app goes to the background, so addListener never reports an activity from
     * before then.
     */
    private Activity resumed;
    /** Hands the lifecycle on to the listeners; the setup wraps it in its guard. */
    volatile LifecycleListener events = new LifecycleListener() {
        @Override
        public void onAppBackground() {
            for (ForegroundListener listener : listeners) {
                listener.onBackground();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            for (ForegroundListener listener : listeners) {
                listener.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }
    };

    /** Follows the activities of the context's application (none, if it has no application). */
    WakeCondition(Context context) {
        Context app = context.getApplicationContext();
        // Other contexts register nothing; started then stays 0, and isActive stays true.
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void register(ForegroundListener listener) {
        listeners.add(listener);
    }

    /** Adds the listener, and tells it at once when the app is in the foreground. */
    void addListener(WakeListener listener) {
        register(listener);
        Activity current;
        synchronized (this) {
            // Read under the lock, but the listener is called outside it.
            current = isActive() ? null : resumed;
        }
        if (current != null) {
            listener.onActivityResumed(current);
        }
    }

    /** True while the app is in the background. */
    @Override
    public synchronized boolean isActive() {
        return started == 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (this) {
            resumed = activity;
        }
        // events is volatile, so a replacement set from another thread is seen here.
        events.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        events.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean background;
        synchronized (this) {
            // Clamped so that a stop with no counted start leaves the count at zero rather than
            // negative.
            started = Math.max(0, started - 1);
            background = started == 0;
            if (background) {
                resumed = null;
            }
        }
        if (background) {
            // The listeners are called outside the lock.
            events.onAppBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
