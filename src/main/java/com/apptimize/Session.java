/*
 * Abstract callbacks for gaining and losing the session, plus one process-wide paused flag shared
 * by every Session.
 */
package com.apptimize;

/**
 * A session that one of the app's processes at a time may hold. The agent's transport tells it whether this
 * process got it (ApptimizeAgent.submit, startSession, stopSession).
 */
public abstract class Session {
    public abstract void onEnabled();

    public abstract void onDisabled();

    /**
     * Static and volatile: one value for the whole process, seen at once by every thread; the
     * shown code only ever sets it to true.
     */
    private static volatile boolean paused;

    /** The dashboard has paused the session: from now on it is kept while the dashboard drains the events. */
    static void pause() {
        paused = true;
    }

    static boolean isPaused() {
        return paused;
    }
}
