/*
 * Main-thread handler with a list of held tasks, guarded by its own lock, and a paused flag that
 * starts true. Scheduled tasks wait until the first resume; onActivityPaused sets the flag again,
 * and resume releases the held tasks in arrival order. The current activity is kept only weakly.
 * execute wraps each run with the optional tracer and DebugLog.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the visual-editing work on the main thread and knows the activity in front.
 * post runs a task now when called on the main thread (else on its queue); schedule queues it,
 * and holds it while the app is paused until resume.
 */
public class UiDispatcher {
    static final String TAG = UiDispatcher.class.getSimpleName();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Task> held = new ArrayList<Task>();
    private boolean paused = true;
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

    public UiDispatcher() {
    }

    /** Runs the task here, tracing it and logging what it throws. */
    void execute(Task task) {
        Trace tracer = Trace.tracer;
        if (tracer != null) {
            tracer.beforeMainThreadRun(task);
        }
        DebugLog.execute(TAG, task);
        if (tracer != null) {
            tracer.afterRun();
        }
    }

    void post(Task task) {
        if (DeviceUtils.isOnMainThread()) {
            execute(task);
        } else {
            handler.post(new RunnableWrapper(this, task));
        }
    }

    void schedule(Task task) {
        synchronized (held) {
            if (paused) {
                held.add(task);
                return;
            }
        }
        // The pause check and the add share the lock, so a concurrent resume can't miss a task.
        // The post happens outside the lock.
        handler.post(new RunnableWrapper(this, task));
    }

    /** Releases the tasks held while paused. */
    void resume() {
        List<Task> tasks;
        synchronized (held) {
            paused = false;
            // The list is copied and cleared inside the lock and posted outside it, so new
            // schedules aren't blocked during posting.
            tasks = new ArrayList<Task>(held);
            held.clear();
        }
        // Held tasks are posted, not run here, even when resume is called on the main thread.
        for (Task task : tasks) {
            handler.post(new RunnableWrapper(this, task));
        }
    }

    void onActivityStarted(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
    }

    void onActivityPaused(Activity activity) {
        synchronized (held) {
            paused = true;
        }
    }

    Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /** Checks that the activity is the one in front. */
    void checkActivity(Activity activity) {
        // The check runs at once on the calling thread, not through the handler.
        execute(new ActivityCheckTask(this, activity));
    }

    /** View work runs on the main thread only. */
    void checkThread() {
        if (!DeviceUtils.isOnMainThread()) {
            // Throws rather than logs, so a call from a background thread fails at once.
            throw new IllegalStateException("");
        }
    }

    void beforeDescribe() {
        checkThread();
    }

    void beforeRestore() {
        checkThread();
    }

    /** Lets the gesture listener of a node hear the touches of its view, when the node has actions for them. */
    void attach(View view, ViewListener listener) {
        checkThread();
        // A listener without actions is not attached, and any touch listener already on the view
        // stays.
        if (listener.hasActions()) {
            view.setOnTouchListener(listener);
        }
    }
}
