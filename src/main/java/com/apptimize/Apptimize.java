/*
 * Static entry point that wires the SDK together. setup builds the runtime, task queues, start
 * guard, lifecycle watch, request and upload path, DataStore, dashboard router and a periodic
 * config download, then keeps the engine in a static. disable and the other statics act on that
 * engine and on the download timer. setup is synchronized and returns the existing engine on later
 * calls, so the wiring happens once per process. The start marker is written before the wiring and
 * cleared only once the engine exists, so a start that breaks partway suppresses the next one.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

/**
 * The SDK's public entry point.
 */
public final class Apptimize {
    // Guard value: always 0.
    static int controlFlag;

    /** Set once the first experiments processing has been reported. */
    static final AtomicBoolean firstProcessingReported = new AtomicBoolean(false);

    /**
     * Tag on every log line this class writes.
     */
    private static final String TAG = Apptimize.class.getSimpleName();

    /**
     * Only statics: no instance is ever made.
     */
    private Apptimize() {
    }

    /** How long the dashboard connection may take to open, and waits after a close before it opens again. */
    private static final long DASHBOARD_RETRY_MS = 5000;

    // The engine setup made, and its schedule of config downloads; the statics below act on them, and the visual
    // editing (SdkManager) reaches the store and the dashboard through the engine
    static volatile ApptimizeEngine engine;
    /**
     * Set at the end of setup so that disable can cancel the download schedule.
     */
    private static volatile PeriodicTimer downloadTimer;

    /** Reports that the experiments were processed for the first time since the start. */
    static void onExperimentsFirstProcessed() {
        Log.info(TAG, "");
    }

    static void logMessage(String message) {
        Log.info(TAG, message);
    }

    /** The server's settings disable this device: the SDK stops. */
    static void onDeviceSuppressed() {
        Log.warn(TAG, "");
        disable();
    }

    /**
     * Stops the SDK in this process: the config is downloaded no more, the store takes and uploads nothing more, and
     * the dashboard link closes.
     */
    static void disable() {
        Log.info(TAG, "");
        // The volatile is read once into a local, so the null check and the cancel act on the same
        // timer.
        PeriodicTimer timer = downloadTimer;
        if (timer != null) {
            timer.cancel();
        }
        // disable never clears engine, so a later setup returns this stopped engine rather than
        // starting again.
        ApptimizeEngine current = engine;
        if (current != null) {
            current.getStore().m();
            current.getAnalytics().stop();
        }
    }

    /**
     * Starts the SDK and gives the app its engine. The Properties are checked by ApptimizeEngine.validateProperties;
     * their endpoint (ApptimizeEngine.getEndpoint) is the backend the config is downloaded from and the results are
     * uploaded to. The options give the device name, the log level and the dashboard's address (none: no dashboard
     * link). A second call gives the engine of the first.
     *
     * @return the engine, or null when the SDK does not run on this device (it is suppressed)
     */
    public static synchronized ApptimizeEngine setup(Context context, String appKey, ApptimizeOptions options,
                                                     Properties properties) {
        // Every later call gets the first engine; the context, key, options and properties passed
        // now are ignored.
        if (engine != null) {
            return engine;
        }
        // The application context is kept rather than the caller's, which in the example is an
        // Activity.
        Context app = context.getApplicationContext();
        // Null options or properties become empty defaults, so the rest of setup never checks for
        // null.
        ApptimizeOptions opts = options != null ? options : new ApptimizeOptions();
        Properties props = properties != null ? properties : new Properties();
        // Runs before anything is created, so a refusal stops setup before any state exists.
        ApptimizeEngine.validateProperties(props);
        String endpoint = ApptimizeEngine.getEndpoint(props);
        boolean debug = ApptimizeEngine.isDebugEnabled(props);
        // Log.level is global and changes only when a level is given.
        if (opts.getLogLevel() != null) {
            Log.level = Log.priorityOf(opts.getLogLevel());
        }

        // One ReportQueue is shared by the agent and the runtime; its sink, the store, is attached
        // only after the store is built below.
        ReportQueue reporter = new ReportQueue();
        ApptimizeAgent agent = new ApptimizeAgent(reporter);
        RuntimeContext runtime = new RuntimeContext(new Clock(), reporter, agent);
        runtime.setDebugging(debug);
        // Two queues are built: primary feeds the managers, and both go to initializeSdk, the
        // store and the engine.
        TaskQueue primary = new TaskQueue(app);
        TaskQueue staged = new TaskQueue(app);
        ApptimizeEngine.initializeSdk(primary, staged, app, runtime);

        // A device that failed at a recent start, or that the server disabled, does not run the SDK
        SdkInitializer guard = new SdkInitializer(app, runtime, true, debug);
        // The guard flushes into the runtime before it is asked whether the SDK may run.
        guard.flushTo(runtime);
        if (!guard.canUse()) {
            Log.warn(TAG, "");
            // engine stays null here, so the next call runs the whole setup again.
            return null;
        }
        // The start marker: left behind by a start that does not get through, it suppresses the next one
        guard.writeCache(String.valueOf(System.currentTimeMillis()));
        // Only an Application context starts the agent and, further down, the visual editing; any
        // other context gets neither.
        if (app instanceof Application) {
            agent.start(app);
        }

        WakeCondition lifecycle = new WakeCondition(app);
        // The lifecycle events are wrapped so the guard sees them first. The LifecycleWatchdog is
        // built for what its constructor does, and no reference is kept.
        lifecycle.events = new GuardedLifecycleListener(guard, lifecycle.events);
        new LifecycleWatchdog(runtime, lifecycle);
        ApiRequester requester = new ApiRequester(new RuntimeConfig(), new Random(), new AppInfo(app), appKey, runtime,
                new ConnectivityChecker(app));
        SyncCoordinator uploads = new SyncCoordinator(requester, runtime, endpoint);
        Map<String, Object> deviceInfo = readDeviceInfo(app);
        // Positional arguments: the nulls and the four trailing flags hold fixed slots, so their
        // order must not change. The same deviceInfo map also feeds the Lookup.
        DataStore store = new DataStore(
                new ConfigManager(primary, runtime, false),
                new EventUploader(runtime),
                new TargetingEntries(null),
                new EventRecorder(primary, runtime),
                new AttributeStore(primary, runtime),
                new FeatureFlags(),
                new SessionManager(lifecycle),
                new ParticipationHistory(primary, runtime),
                null, null, null,
                new ExperimentsManager().getProcessedListeners(),
                new Lookup(deviceInfo),
                DeviceUtils.getVersionName(app),
                DeviceInfo.getDeviceId(),
                DeviceUtils.getStoredUserId(app),
                deviceInfo,
                null,
                primary,
                staged,
                null,
                uploads,
                app,
                runtime,
                new SdkSettingsHolder(null),
                true, false, false, false);
        // The store needs the runtime to be built, so it is handed back to the runtime and the
        // report queue only afterwards.
        runtime.setStore(store);
        reporter.attachSink(store);

        String dashboard = opts.getDashboardUrl();
        // The last argument is true when no dashboard address was given, which leaves the
        // dashboard link off. The retry span is DASHBOARD_RETRY_MS, that is 5000 ms.
        MessageRouter router = new MessageRouter(appKey, DeviceInfo.getDeviceId(),
                DeviceUtils.getDeviceNameOrDefault(opts, appKey), dashboard, new ApiDuration(DASHBOARD_RETRY_MS),
                store, new LocalCache(ContextHelper.from(app)), runtime, dashboard == null);
        router.attach(lifecycle);

        // The config download: now, then at the polling interval; the results upload follows the store's changes
        final ExperimentFetcher downloads = new ExperimentFetcher(requester, store, runtime, endpoint);
        // The guard can stand in for the download's response.
        downloads.responseOverride = guard;
        final Task download = new Task() {
            @Override
            public void run() {
                downloads.fetch();
            }
        };
        final Clock clock = runtime.clock();
        // Each tick only posts the download onto the background executor through the clock, so the
        // scheduler thread is freed at once. The 0L start means the first download is due right
        // away.
        PeriodicTimer timer = new PeriodicTimer(ThreadPools.scheduledExecutor, new Task() {
            @Override
            public void run() {
                clock.post(ThreadPools.backgroundExecutor, download);
            }
        }, 0L, clock);
        // The interval is set before restart and start, so the schedule uses it from the first
        // period.
        timer.setIntervalMillis(downloadInterval(props));
        timer.restart();
        timer.start();
        downloadTimer = timer;
        // The results upload starts only after the download schedule is running.
        uploads.b();

        // Assigned only after all wiring, so until then the statics see a null engine.
        engine = new ApptimizeEngine(store, router, runtime, app, appKey, primary, staged, opts, props, true);
        // The visual editing starts on the main thread, over the engine
        if (app instanceof Application) {
            DeviceUtils.runOnMainThread(new ManagerInitTask(app, context, new AtomicReference<SdkManager>()));
        }
        guard.clearCache();
        return engine;
    }

    // The polling interval of the Properties, else the server's refresh interval. With the emptied keys every
    // Property is read under one key, so the interval reads the endpoint's entry and refuses it as a non-number:
    // then the server's interval applies.
    private static long downloadInterval(Properties props) {
        // Order: the polling interval from the Properties, then the current server setting, then
        // the default. For example, with no polling entry and a null server refresh interval,
        // DEFAULT's interval is used.
        try {
            Long polling = ApptimizeEngine.getPollingInterval(props);
            if (polling != null) {
                return polling;
            }
        } catch (ApptimizeException ex) {
            Log.debug(TAG, "", ex);
        }
        Long refresh = SdkSettings.current.getRefreshIntervalMs();
        return refresh != null ? refresh : SdkSettings.DEFAULT.getRefreshIntervalMs();
    }

    /**
     * A JSONException yields an empty map, so setup goes on without device info instead of
     * failing.
     */
    private static Map<String, Object> readDeviceInfo(Context app) {
        try {
            return JsonMaps.toMap(DeviceUtils.buildDeviceInfo(app, false));
        } catch (JSONException ex) {
            Log.warn(TAG, "", ex);
            return new HashMap<String, Object>();
        }
    }

    /**
     * Told the experiment's and variant's names and whether this is the first run.
     */
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    /**
     * Hears both enrollment and unenrollment; the reason tells why the user left a test.
     */
    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED,
        EXPERIMENT_WINNER_SELECTED,
        EXPERIMENT_STOPPED,
        VARIANT_CHANGED,
        OTHER
    }

    /**
     * An enum rather than a boolean, so the listener argument reads as YES or NO.
     */
    public enum IsFirstTestRun {
        YES,
        NO
    }
}
