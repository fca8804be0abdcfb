/*
 * Tracks one inSession flag, raised by resumed activities and lowered by going to the background,
 * and tells listeners only when the flag actually changes. Listener lists are copied under the
 * lock and called outside it, so a listener may call back into the manager. addListener and the
 * transitions share the lock, so each listener hears each start exactly once. The group map and a
 * pass-through config stage are handed out through GroupSource and ConfigStage adapters.
 */
package com.apptimize;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's sessions: a session starts when an activity of the app resumes while none is open, and stops when
 * the app goes to the background. Its listeners hear each start and stop. It also gives the groups that
 * targeting sees, and their stage before a config is evaluated.
 */
class SessionManager implements ForegroundListener {
    static final String TAG = SessionManager.class.getSimpleName();

    /**
     * Guarded by this; callbacks iterate over copies, never over the list itself.
     */
    private final List<SessionListener> listeners = new ArrayList<>();
    /**
     * Guarded by this; getGroups hands out copies, never the map itself.
     */
    private final Map<String, Set<String>> groups = new HashMap<>();
    private boolean inSession = false;

    private final GroupSource groupSource = new GroupSource() {
        @Override
        public Map<String, Set<String>> currentGroups() {
            // Each call gives a fresh snapshot, so a later change to the groups does not show up
            // in one already taken.
            return getGroups();
        }
    };

    private final ConfigStage configStage = new ConfigStage() {
        @Override
        public void beforeNewConfig(ExperimentsBase config, Task next) {
            // Runs the next step at once, on the calling thread, with nothing before it.
            next.run();
        }

        @Override
        public void beforeReevaluation(ExperimentsBase config, Task next) {
            next.run();
        }
    };

    /** Follows the app's foreground and background through the lifecycle source; with none, no session starts. */
    SessionManager(Listener lifecycle) {
        // A null lifecycle leaves the manager without a session until something calls
        // onActivityResumed.
        if (lifecycle != null) {
            lifecycle.register(this);
            // isActive() is true while the app is in the background
            if (!lifecycle.isActive()) {
                // Starts a session for an app already in the foreground when the manager is built,
                // which would otherwise wait for the next resume.
                begin();
            }
        }
    }

    /** Adds the listener; one added while a session is open hears that session's start at once. */
    void addListener(SessionListener listener) {
        boolean open;
        synchronized (this) {
            listeners.add(listener);
            // Reading inSession under the same lock as the add fixes the order against begin:
            // either begin's copy includes this listener, or inSession is already true and the
            // start is delivered here, never both and never neither.
            open = inSession;
        }
        if (open) {
            // Called outside the lock so the listener can call back into the manager.
            listener.onStart();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Every resume calls begin, but only the first while no session is open starts one, so
        // moving from one activity to another fires no second onStart.
        begin();
    }

    @Override
    public void onBackground() {
        boolean stopped;
        List<SessionListener> targets;
        synchronized (this) {
            // Read and cleared together, so two background signals in a row give a single onStop.
            stopped = inSession;
            inSession = false;
            // A copy, so listeners run without the lock and a listener added meanwhile does not
            // disturb the loop.
            targets = new ArrayList<>(listeners);
        }
        if (stopped) {
            Log.debug(TAG, "");
            for (SessionListener listener : targets) {
                listener.onStop();
            }
        }
    }

    private void begin() {
        boolean started;
        List<SessionListener> targets;
        synchronized (this) {
            // started is true only for the change from no session to a session.
            started = !inSession;
            inSession = true;
            targets = new ArrayList<>(listeners);
        }
        if (started) {
            Log.debug(TAG, "");
            for (SessionListener listener : targets) {
                listener.onStart();
            }
        }
    }

    /** The stage the groups add before a config is evaluated: they need no preparation. */
    ConfigStage getConfigStage() {
        return configStage;
    }

    GroupSource getGroupSource() {
        return groupSource;
    }

    synchronized Map<String, Set<String>> getGroups() {
        // Copied and wrapped while locked, so the caller gets a snapshot it cannot change.
        return Collections.unmodifiableMap(new HashMap<>(groups));
    }
}
