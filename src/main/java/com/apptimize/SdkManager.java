/*
 * Wires visual editing to the running engine. It reads the store and properties, builds one
 * ScreenTracker, and registers lifecycle callbacks that feed that tracker's listener registry.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;

import java.util.Properties;

/**
 * The visual editing of the app, made on the main thread with the Application and the app's ClassLoader once the
 * engine is set up (Apptimize.engine). It makes the ScreenTracker over the engine's store, dashboard link and
 * runtime, with the store's sessions, and follows the app's activities through the application's lifecycle
 * callbacks. An activity that already runs when it starts is replayed to them as created and resumed.
 */
class SdkManager {
    static final String TAG = SdkManager.class.getSimpleName();

    final UiDispatcher dispatcher = new UiDispatcher();
    ScreenTracker viewTracker;
    LifecycleCallbacksWrapper callbacks;

    SdkManager(Application application, ClassLoader classLoader) {
        ApptimizeEngine engine = Apptimize.engine;
        // Without an engine, the manager stays empty: viewTracker and callbacks remain null, and
        // no callbacks are registered.
        if (engine == null) {
            Log.warn(TAG, "");
            return;
        }
        DataStore store = engine.getStore();
        Properties properties = engine.getProperties();
        // The filter is on only when properties exist and the optional boolean read from them is
        // exactly TRUE; a null or false result leaves it off.
        boolean filterEnabled = properties != null && Boolean.TRUE.equals(ApptimizeEngine.getOptionalBoolean(properties));
        viewTracker = new ScreenTracker(classLoader, store.getSessionManager(), engine.getAnalytics(),
                engine.getRuntimeContext(), store, dispatcher, new ContextProvider(application), filterEnabled);
        callbacks = new LifecycleCallbacksWrapper(viewTracker.listenerRegistry);
        application.registerActivityLifecycleCallbacks(callbacks);

        // Callbacks registered now cannot see an activity that is already running, so that
        // activity is replayed through a posted task.
        Activity running = DeviceUtils.getCurrentActivity(application);
        if (running != null) {
            dispatcher.post(new ActivityResumeTask(this, callbacks, running));
        }
    }
}
