/*
 * Coordinates experiment state on the device. It owns the evaluator M and the collaborators passed
 * in, forwards tracking calls to B, notifies the sync coordinator h, and turns evaluation results
 * into participation, enrollment and listener notifications. Re-evaluation always goes through the
 * private a(Task), which latches the recorder's event state before calling M. Most public methods
 * take this object's monitor and return at once after m() has set x. User listeners are posted to
 * the main thread or the background executor after the lock is released, and the caches w and J
 * are cleared whenever enrollment or processed state changes.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import com.apptimize.ApptimizeInstantUpdateOrWinnerInfo.Type;

public class DataStore {
    static final String n;
    /**
     * Clock from the runtime context; c() stamps the saved state with its now() and realtime()
     * values.
     */
    private final Clock e;
    private final ConfigManager I;
    final SyncCoordinator h;
    private final ConfigEvaluator M;
    final EventUploader B;
    private final TargetingEntries G;
    private final EventRecorder u;
    private final AttributeStore c;
    private final FeatureFlags l;
    private final SessionManager j;
    private final ParticipationHistory k;

    final boolean E;

    private final boolean v;

    private final String y;

    /**
     * The current user id. setUserId replaces it and getSessionId returns it.
     */
    private String K;

    private final Lookup s;

    private final Context m;

    private final SerialExecutor F;

    /**
     * The update task that the constructor defers when checkinBeforeRefresh is set and a stored
     * state exists. e() runs or drops it; in every other case it is already null.
     */
    private Task b;
    private RuntimeContext d;
    private Apptimize.OnExperimentRunListener o;
    private Apptimize.OnTestRunListener L;
    private Apptimize.OnTestEnrollmentChangedListener A;
    private PersistenceLayer a;
    /**
     * Running sum of the deltas passed to a(Integer) within the same process; when the sum returns
     * to zero, M.k() is called.
     */
    private int f = 0;
    /**
     * Set by m(). Once it is true, most calls return at once. It is volatile because some callers
     * read it without taking the lock.
     */
    volatile boolean x = false;
    /**
     * Copy-on-write lists, so notifying code can iterate them while listeners are added from other
     * threads.
     */
    List<ExperimentsChangedListener> r = new CopyOnWriteArrayList<>();
    private List<Apptimize.OnExperimentsProcessedListener> g = new CopyOnWriteArrayList<>();
    private List<ParticipationEventListener> q = new CopyOnWriteArrayList<>();
    /**
     * Tests already handled since the last processed state. a(boolean, EventState) clears it, and
     * refreshTest and a(long) fill it, so each test is handled once per processed state.
     */
    private final Set<Long> C = new HashSet<>();
    /**
     * Forced test ids. They are read from the stored state's forced ids at start-up and written
     * back through l() after every change.
     */
    private final Set<Long> t;
    /**
     * The requireServerCheckin flag, passed to every evaluation call.
     */
    private boolean H;
    AnalyticsReporter i;
    /**
     * Reflective handles found by t(). c(Experiment3) uses them only when both exist and
     * reflection is enabled.
     */
    private Method z = null;
    private Method N = null;
    private SdkSettingsHolder D;
    /**
     * Lazily built, unmodifiable caches for getTestInfos and getInstantUpdateInfos. Enrollment
     * notices, processed states and refreshTest set them to null, which forces a rebuild.
     */
    private Map<String, ApptimizeTestInfo> w = null;
    private Map<String, ApptimizeInstantUpdateOrWinnerInfo> J = null;
    /**
     * Event types that the current settings allow, read from D.f() at each processed state. It is
     * null until then, and while it is null events are not filtered by type.
     */
    private Set<EventData> p = null;
    /**
     * Lookup strings, used only by index for log text, map keys and reflection names.
     */
    private static final String[] O;

    // Event type of each one-character property prefix: the inverse of EventData.getV3Prefix()
    private static final Map<String, EventData> V3_TYPES = new HashMap<>();

    static {
        // Maps each type's V3 prefix back to the type, so b(List) can classify a property name by
        // its first character.
        for (EventData type : EventData.values()) {
            V3_TYPES.put(type.getV3Prefix(), type);
        }
    }

    static {
        // Lookup strings, each decoded by XOR with a repeating five-value key
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        int[] key = {96, 3, 53, 127, 43};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % key.length]);
            }
            decoded[index] = new String(chars).intern();
        }
        O = decoded;
        // The simple class name, used as the log tag throughout.
        n = DataStore.class.getSimpleName();
    }

    public DataStore(
            ConfigManager stateStore,
            EventUploader trackingQueue,
            TargetingEntries configProvider,
            EventRecorder userHistory,
            AttributeStore customAttributes,
            FeatureFlags featureFlags,
            SessionManager sessionManager,
            ParticipationHistory enrollmentPolicy,
            Apptimize.OnExperimentRunListener newExperimentRunListener,
            Apptimize.OnTestRunListener newTestRunListener,
            Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
            List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners,
            Lookup deviceInfo,
            String packageVersion,
            String bootstrapAppKey,
            String sessionUserId,
            Map<String, Object> infoAttributes,
            Map<String, Object> userAttributes,
            TaskQueue pendingQueue,
            TaskQueue apiQueue,
            ConfigStage extraSource,
            SyncCoordinator broadcaster,
            Context context,
            RuntimeContext runtimeConfig,
            SdkSettingsHolder deviceSettings,
            boolean shouldTrack,
            boolean reflectionEnabled,
            boolean requireServerCheckin,
            boolean checkinBeforeRefresh) {

        // Only the clock is taken from runtimeConfig here; the whole context is kept in d as well,
        // for the settings check in a(Integer).
        this.e = runtimeConfig.clock();
        this.I = stateStore;
        this.B = trackingQueue;
        this.G = configProvider;
        this.u = userHistory;
        this.c = customAttributes;
        this.l = featureFlags;
        this.j = sessionManager;
        this.k = enrollmentPolicy;
        this.s = deviceInfo;
        this.y = bootstrapAppKey;
        this.K = sessionUserId;
        this.h = broadcaster;
        this.m = context;
        this.d = runtimeConfig;

        this.o = newExperimentRunListener;
        if (experimentsProcessedListeners != null) {
            this.g.addAll(experimentsProcessedListeners);
        }
        this.L = newTestRunListener;
        this.A = enrollmentListener;

        this.E = shouldTrack;

        this.D = deviceSettings;

        this.v = reflectionEnabled;
        this.H = requireServerCheckin;

        // ApplyConfigTask work submitted by the four-argument a(...) runs through this executor
        // instead of on the caller's thread.
        F = new SerialExecutor(ThreadPools.serialPool);

        // Looks up the reflective methods before anything can call c(Experiment3).
        t();

        this.i = new AnalyticsReporter(this);
        this.i.b();

        try {
            // Registers this class's declared method that takes an Integer under key O[42]. If the
            // lookup fails, a stays null and a(Integer) skips its write.
            this.a = new PersistenceBuilder(this).addMethod(O[42], DataStore.class.getDeclaredMethod("", Integer.class)).build(runtimeConfig.getSettings());
        } catch (final NoSuchMethodException ex) {
            Log.info(n, O[43], ex);
        }

        sessionManager.addListener(new SessionCounter(this));

        // Stages handed to the evaluator, listed in this order: settings, session, then the
        // caller's extra stage.
        final List additionalSources = new ArrayList<>();
        additionalSources.add(new SdkSettingsStage(deviceSettings));
        additionalSources.add(sessionManager.getConfigStage());
        additionalSources.add(extraSource);

        this.M = new ConfigEvaluator(
                 stateStore,
                 pendingQueue,
                 apiQueue,
                 additionalSources,
                 this,
                 deviceSettings,
                 featureFlags,
                 bootstrapAppKey,
                 sessionUserId,
                 packageVersion,
                 runtimeConfig,
                 sessionManager.getGroupSource());

        // The sync coordinator receives this store before the evaluator listener is added and
        // before any evaluation starts below.
        broadcaster.a(this);

        M.addListener(new StoreEvaluationListener(this));

        // Gather participation again only when app or device info changed
        if (customAttributes.a(AttributeScope.DEFAULT, infoAttributes) |
            customAttributes.a(AttributeScope.USER, userAttributes)) {
            // The condition uses | rather than ||, so both attribute scopes are always stored.
            // When either scope reports a change, a reference is built for every test id from q()
            // and the list goes to trackingQueue.
            final List<VariantReference> testRefs = new LinkedList<>();
            for (final Long testId : q()) {
                testRefs.add(d(testId.longValue()));
                if (RuntimeState.stopLoops) {
                    Task.flag = !Task.flag;
                    break;
                }
            }

            trackingQueue.a(q(), testRefs);
        }

        // UpdateTask runs now, or is kept for e() when checkinBeforeRefresh is set and a stored
        // state exists.
        b = new UpdateTask(this);

        final ExperimentState2 currentState = stateStore.getConfig();
        if (currentState != null) {
            // Forced ids survive restarts because they come from the stored state; an empty set is
            // used when there is no stored state.
            t = currentState.getForcedIds();
            Log.info(n, O[44] + t.toString());
        } else {
            t = new HashSet<>();
        }

        if (checkinBeforeRefresh && currentState != null) {
            return;
        }
        b.run();
        b = null;
    }

    /**
     * Runs the deferred update once if no snapshot has been evaluated yet, and drops it if a
     * snapshot exists. Either way b ends up null, so later calls do nothing.
     */
    public void e() {
        if (A() != null) {
            b = null;
        } else if (b != null) {
            b.run();
            b = null;
        }
    }

    /**
     * Sends a CUSTOMER_USER_ID_CHANGED unenrollment notice for every experiment id the snapshot
     * lists; a null snapshot does nothing. setUserId calls it before the id changes.
     */
    private void a(final ConfigSnapshot newState) {
        if (newState == null) {
            return;
        }

        for (final Experiment3 test : newState.getExperimentsById(newState.getExperimentIds())) {
            a(test, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }

    /**
     * Passes both snapshots to ConfigSnapshot.reconcile with an EnrollmentChangeListener bound to
     * this store; setUserId passes null as the stale one.
     */
    private void a(ConfigSnapshot staleState, ConfigSnapshot updatedState) {
        ConfigSnapshot.reconcile(staleState, updatedState, new EnrollmentChangeListener(this));
    }

    final synchronized void refresh() {
        a(new RefreshDoneTask(this));
    }

    /**
     * Latches the recorder's current EventState and passes it, the forced ids, the check-in flag
     * and a fresh ExperimentState from r() to M.a. The same latched state goes into the
     * EvaluationDoneTask together with the caller's completion task.
     */
    private synchronized void a(final Task completionTask) {
        final EventState latchedUpdate = u.getCurrentState();

        M.a(
                latchedUpdate,
                t,
                H,
                r(),
                new EvaluationDoneTask(this, latchedUpdate, completionTask));
    }

    /**
     * Records the current snapshot in k when one exists. h.b() is then called only when the
     * applied version is newer than the recorder's last timestamp or B.d() is true. For example,
     * version 7 against a last timestamp of 5 triggers it, while 5 against 5 depends on B.d().
     */
    private synchronized void a(final EventState stateToApply) {
        Log.debug(n, O[67]);

        final ConfigSnapshot savedState = A();
        if (savedState != null) {
            k.a(savedState);
        }

        if (stateToApply.getVersion() > u.getLastTimestamp() || B.d()) {
            h.b();
        }
    }

    /**
     * Evaluates the container under the monitor with the hit flag and no completion task.
     */
    synchronized void b(final ExperimentsContainer container, final String eventName, final String eventValue, final boolean isHitEvent) {
        if (x) return;

        M.a(
            container, eventName, eventValue, isHitEvent, u.getCurrentState(),
            t, H, r(), null);
    }

    /**
     * Returns at once: the work is queued on the serial executor as an ApplyConfigTask, so the
     * caller never takes this object's lock.
     */
    void a(final ExperimentsContainer container, final String eventName, final String eventValue, final boolean isHitEvent) {
        this.F.execute(new ApplyConfigTask(this, container, eventName, eventValue, isHitEvent));
    }

    public synchronized void handle(final ExperimentsContainer container, final String eventName, final String eventValue, final Task completionTask) {
        if (x) return;

        M.a(
            container, eventName, eventValue, u.getCurrentState(),
            t, H, r(), completionTask);
    }

    public synchronized void setExperiments(final ExperimentsContainer container) {
        if (x) return;
        M.a(container);
    }

    public synchronized void p() {
        if (x) return;
        M.a();
    }

    /**
     * Runs with a processed state. It refreshes the allowed event types and resets C so every test
     * can be handled again. It passes test references with version -1 on the first load and with
     * the current state's version otherwise, then applies the latched event state to the recorder.
     * References are sent again when built-in attributes changed. Last come h.d(), the
     * experiments-changed notice and the processed listeners, in that order.
     */
    private synchronized void a(final boolean firstLoad, final EventState latchedUpdate) {
        p = D.f().getPermissions();
        B.a(p);

        C.clear();

        final List<VariantReference> testRefs = new LinkedList<>();
        for (final Long testId : q()) {
            testRefs.add(d(testId.longValue()));
            if (RuntimeState.stopLoops) {
                break;
            }
        }

        if (firstLoad) {
            B.a(-1, q(), testRefs);
        } else {
            final int latestStateVersion = b().getData().getVersion();
            B.a(latestStateVersion, q(), testRefs);
        }

        k.a(A());

        u.update(latchedUpdate.getEntryMap(), latchedUpdate.getEntries());

        Map<String, Object> builtInAttributes;
        try {
            builtInAttributes = s.getAll();
        } catch (final RuntimeException ex) {
            Log.error(n, O[47], ex);
            builtInAttributes = new HashMap<>();
        }

        if (c.a(AttributeScope.BUILT_IN, builtInAttributes)) {
            B.a(q(), testRefs);
        }

        this.h.d();

        x();

        d();
    }

    /**
     * ExperimentsChangedNotifier runs on the background executor, not on the caller's thread.
     */
    final synchronized void x() {
        ThreadPools.backgroundExecutor.submit(new ExperimentsChangedNotifier(this));
    }

    final void d() {
        final List<Apptimize.OnExperimentsProcessedListener> executeExperimentsProcessed;
        synchronized (this) {
            Log.verbose(n, O[60]);
            w = null;
            J = null;

            // The listeners are copied under the lock; the lock is released before they are handed
            // to the main thread.
            executeExperimentsProcessed = new LinkedList<>(g);
        }

        DeviceUtils.runOnMainThread(new ExperimentsProcessedNotifier(this, executeExperimentsProcessed));
    }

    /**
     * Reads the listener under the lock, then builds the test info and posts the notice outside
     * the lock. With no listener, only the caches are cleared.
     */
    private void a(final Experiment3 test, final Apptimize.UnenrollmentReason reason) {
        Apptimize.OnTestEnrollmentChangedListener executeEnrollmentListener;
        synchronized (this) {
            Log.verbose(n, O[49]);
            w = null;
            J = null;

            executeEnrollmentListener = A;
        }

        if (executeEnrollmentListener != null) {
            final ApptimizeTestInfo testInfo = b(test);
            DeviceUtils.runOnMainThread(new UnenrollmentNotifier(this, executeEnrollmentListener, testInfo, reason));
        }
    }

    /**
     * Follows the same pattern as the unenrollment notice, for an enrollment.
     */
    private void a(final Experiment3 test) {
        Apptimize.OnTestEnrollmentChangedListener executeEnrollmentListener;
        synchronized (this) {
            Log.verbose(n, O[5]);
            w = null;
            J = null;

            executeEnrollmentListener = A;
        }

        if (executeEnrollmentListener != null) {
            final ApptimizeTestInfo testInfo = b(test);
            DeviceUtils.runOnMainThread(new EnrollmentNotifier(this, executeEnrollmentListener, testInfo));
        }
    }

    /**
     * Bundles the device lookup, attributes, flags, entries, groups and settings with the current
     * state's version, or with 0 when no state has been evaluated.
     */
    final synchronized ExperimentState r() {
        int experimentsVersion = 0;
        if (b() != null) {
            experimentsVersion = b().getData().getVersion();
        }

        return new ExperimentState(
            s,
            getVariables(),
            getAttributes(),
            getFlags(),
            getEntries(),
            getGroups(),
            D.f(),
            experimentsVersion);
    }

    /**
     * Forces a test: the id is added, evaluation reruns and the set is saved through l(). Adding
     * an id that is already present still reruns and saves.
     */
    public synchronized void a(final Long testId) {
        if (x) return;

        t.add(testId);
        refresh();
        l();
    }

    /**
     * Removing an id that is not present leaves the set unchanged but still reruns and saves.
     */
    public synchronized void b(final Long testId) {
        if (x) return;

        t.remove(testId);
        refresh();
        l();
    }

    public synchronized void u() {
        if (x) return;

        t.clear();
        refresh();
        l();
    }

    public synchronized void a(final ExperimentsChangedListener listener) {
        this.r.add(listener);
    }

    public synchronized void addListener(ParticipationEventListener listener) {
        q.add(listener);
    }

    /**
     * Saves the forced ids into the stored config. If no stored config exists yet, only a warning
     * is logged and the ids live in memory only.
     */
    public synchronized void l() {
        if (x) return;

        final ExperimentState2 snapshot = I.getConfig();
        if (snapshot == null) {
            Log.warn(n, O[11]);
            return;
        }

        final ExperimentState2 replacement = snapshot.withForcedIds(t);

        // Save the state for the next app visit
        I.setConfig(replacement);
    }

    /**
     * Stamps the stored config with wall-clock and realtime values from the clock; nothing happens
     * when there is no stored config.
     */
    public synchronized void c() {
        if (x) return;

        final ExperimentState2 snapshot = I.getConfig();
        if (snapshot == null) {
            Log.warn(n, O[33]);
            return;
        }

        final ExperimentState2 replacement = snapshot.withTimes(e.now(), e.realtime());

        // Save the state for the next app visit
        I.setConfig(replacement);
    }

    /**
     * The update time of the stored config, or null when there is none.
     */
    public synchronized Long o() {
        final ExperimentState2 snapshot = I.getConfig();
        if (snapshot != null) {
            return snapshot.getUpdateTime();
        } else {
            return null;
        }
    }

    /**
     * Session counting. Within the same process, the deltas +1, +1, -1, -1 take f to 1, 2, 1 and
     * 0, and only the last step reaches M.k(). In another process the delta is written through the
     * persistence layer when one was built.
     */
    private void a(Integer delta) {
        Log.info(n, O[2] + delta);

        if (!d.getSettings().isInSameProcess()) {
            if (a != null) {
                a.write(O[3], delta);
            }
            if (!RuntimeState.stopLoops) {
                return;
            }
        }

        f += delta.intValue();
        Log.info(n, O[4] + f);

        if (f == 0) {
            synchronized (this) {
                M.k();
            }
        }
    }

    /**
     * Wraps this store in a StoreConfigProvider and registers it.
     */
    public void a(ConfigProviderRegistry registry) {
        registry.register(new StoreConfigProvider(this));
    }

    public void a(List<Attribute> properties) {
        if (x) return;

        B.a(properties);
    }

    public void d(List<Attribute> properties) {
        if (x) return;

        B.b(properties);
    }

    /**
     * Looks the name up first in the snapshot's variables, then in its rule variables, logging
     * which kind of rule value was found. It returns null when neither holds the name, when there
     * is no snapshot, or after shutdown. The variant id found for the name is reported to
     * participation listeners in finally, after the lock is released, even when no value is
     * returned.
     */
    public VariableRecord findRecord(String name) {
        if (x) return null;

        Long testId = null;
        try {
            synchronized (this) {
                final ConfigSnapshot savedState = A();
                if (savedState != null) {
                    testId = savedState.getVariantIds().get(name);

                    final VariableRecord commonValue = savedState.getVariables().get(name);
                    if (commonValue != null) {
                        return commonValue;
                    }

                    final VariableRecord tagValue = savedState.getRuleVariables().get(name);
                    if (tagValue != null) {
                        if (tagValue instanceof WinnerVariableRecord) {
                            Log.debug(n, O[31] + Flags.format(name) + O[30]);
                        } else {
                            Log.debug(n, O[28] + Flags.format(name) + O[29]);
                        }
                    }
                    return tagValue;
                }
            }

            return null;
        } finally {
            if (testId != null) {
                e(testId.longValue());
            }
        }
    }

    /**
     * Listeners run on the calling thread, in the order they were added.
     */
    private void e(final long testId) {
        for (ParticipationEventListener listener : q) {
            listener.onParticipation(testId);
            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }

    private void a(final String type, final EventData eventType, final Map<String, Object> details) {
        for (ParticipationEventListener listener : q) {
            listener.onEvent(type, eventType, details);
            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }

    /**
     * Looks the test up in the current container under the lock. When a visit started, it also
     * records the seen counts and sends two run entries to the reporter. The run listeners are
     * then posted to the main thread outside the lock. With no snapshot or non-container data,
     * nothing is notified.
     */
    private void a(final Long testId, final boolean visitStarted) {
        Experiment3 test;
        ApptimizeTestInfo testInfo;
        final Apptimize.OnExperimentRunListener executeExperimentRunListener;
        final Apptimize.OnTestRunListener executeTestRunListener;
        synchronized (this) {
            ConfigSnapshot snapshot = A();

            if (snapshot == null) {
                return;
            }

            executeExperimentRunListener = o;
            executeTestRunListener = L;

            final ExperimentsBase experiments = snapshot.getState().getData();
            if (experiments instanceof ExperimentsContainer) {
                test = ((ExperimentsContainer) experiments).getExperiment(testId.longValue());
                testInfo = b(test);

                // The two entries differ only in their Boolean flag, false and true.
                if (visitStarted) {
                    c(test);
                    Set testNotifierItems = new HashSet<>();
                    testNotifierItems.add(AnalyticsReporter.runEntry(testInfo, Boolean.valueOf(false)));
                    testNotifierItems.add(AnalyticsReporter.runEntry(testInfo, Boolean.valueOf(true)));
                    i.b(testNotifierItems);
                }

                if (RuntimeState.stopLoops) {
                    test = null;
                    testInfo = null;
                }
            } else {
                test = null;
                testInfo = null;
            }
        }

        if (test != null) {
            Trace.mark(O[8] + visitStarted + O[6] +
                    (executeExperimentRunListener != null ? O[9] : O[7]) + " " +
                    test.getId() + "" + test.getExperimentName() + "" + test.getVariantName());

            if (executeExperimentRunListener != null) {
                DeviceUtils.runOnMainThread(new ExperimentRunNotifier(this, executeExperimentRunListener, test, visitStarted));
            }
        }

        if (testInfo != null && executeTestRunListener != null) {
            DeviceUtils.runOnMainThread(new TestRunNotifier(this, executeTestRunListener, testInfo, visitStarted));
        }
    }

    /**
     * Handles a test by name only when the current snapshot maps the name to a test id, the test
     * resolves, and the name is among the snapshot's variables. Handling removes the test's event,
     * reports its reference, sends the run notices and seen counts, and notifies h.
     */
    public synchronized void refreshTest(final String testName) {
        if (x) return;

        Log.verbose(n, O[40]);
        w = null;
        J = null;

        ConfigSnapshot currentState = A();
        if (currentState == null) {
            return;
        }

        final Long testId = currentState.getVariantIds().get(testName);
        if (testId == null) {
            return;
        }

        final Experiment3 test = b(testId.longValue());
        if (test == null) {
            return;
        }

        if (currentState.getVariables().containsKey(testName)) {
            boolean participated = k.a(testId.longValue(), test.getPhase());
            // A test already handled since the last processed state stops here, after k has
            // already been asked.
            if (!this.C.add(testId)) {
                return;
            }

            if (Trace.tracer != null) {
                Trace.mark(O[41] + testId + "" + test.getExperimentName() + "" + test.getVariantName());
            }

            u.removeEvent(testId.longValue());
            B.a(d(testId.longValue()));

            a(testId, participated);
            c(testId.longValue());

            h.d();
        }
    }

    /**
     * Prefers M.f() and falls back to the current snapshot's state. Returns null when neither
     * exists, when the data is not an ExperimentsContainer, or when the container lacks the id.
     */
    private Experiment3 b(final long testId) {
        ExperimentState2 snapshot = M.f();
        if (snapshot == null) {
            final ConfigSnapshot current = A();
            snapshot = current == null ? null : current.getState();
            if (snapshot == null) {
                return null;
            }
        }

        final ExperimentsBase config = snapshot.getData();
        if (!(config instanceof ExperimentsContainer)) {
            return null;
        }

        return ((ExperimentsContainer) config).getExperiment(testId);
    }

    /**
     * Unknown tests still get a reference, with -1 for cycle and phase, so every id in a list has
     * an entry.
     */
    private VariantReference d(final long testId) {
        final Experiment3 test = b(testId);
        if (test == null) {
            return new VariantReference(testId, -1L, -1L);
        } else {
            return new VariantReference(test.getId(), test.getCycle(), test.getPhase());
        }
    }

    /**
     * Skips tests whose phase is -1. Otherwise, when either participation attribute for the test's
     * cycle is missing, both are set to the test's phase.
     */
    private void c(final long testId) {
        final Experiment3 test = b(testId);
        if (test == null) {
            return;
        }

        if (test.getPhase() == -1) {
            return;
        }

        final String attributeName = "" + testId + "" + test.getCycle();
        final String attributeStatsName = "" + test.getExperimentId() + "" + test.getCycle();

        // Initialize both seen-count attributes together when either is missing
        if (c.a(AttributeScope.PARTICIPATION, attributeName) == null || c.a(AttributeScope.PARTICIPATION, attributeStatsName) == null) {
            Log.debug(n, O[63] + attributeName + O[62] + attributeStatsName + O[65] + String.valueOf(test.getPhase()));

            // setAttribute goes through updateAttributeMap, which does not re-evaluate for the
            // PARTICIPATION scope.
            setAttribute(AttributeScope.PARTICIPATION, attributeName, new Integer(test.getPhase()));
            setAttribute(AttributeScope.PARTICIPATION, attributeStatsName, new Integer(test.getPhase()));
            if (!RuntimeState.stopLoops) {
                return;
            }
        }
        Log.debug(n, O[64]);
    }

    /**
     * Records participation for one test. The C check and add share one synchronized block, so of
     * concurrent calls for the same id only one gets through; the others log and return without
     * notifying listeners. The call that gets through removes the test's event. When the id is
     * among q(), it also reports the reference, asks k, sends the run notices and records the seen
     * counts. Listeners are told in finally, even if that work throws.
     */
    public void a(long testId) {
        if (x) {
            DebugLog.log(O[72] + testId);
            return;
        }

        DebugLog.log(O[71] + testId);

        synchronized (this) {
            if (!this.C.add(testId)) {
                DebugLog.log(O[69], Long.valueOf(testId));
                if (q().contains(testId)) {
                    DebugLog.log(O[70], Long.valueOf(testId));
                }
                return;
            }
        }

        try {
            synchronized (this) {
                u.removeEvent(testId);

                if (q().contains(testId)) {
                    DebugLog.log(O[68], Long.valueOf(testId));

                    B.a(d(testId));

                    Experiment3 test = b(testId);
                    boolean participated = false;
                    if (test != null) {
                        participated = k.a(testId, test.getPhase());
                    }
                    a(Long.valueOf(testId), participated);
                    c(testId);
                }

                h.d();
            }
        } finally {
            e(testId);
        }
    }

    /**
     * Counts the value in the recorder, sends the event with the value under key O[48] and tells
     * participation listeners, all under the lock.
     */
    public void trackMetric(final String name, final double value) {
        if (x) return;

        synchronized (this) {
            u.incrementMetric(name, value);
            Map<String, Object> eventData = new HashMap<>();
            eventData.put(O[48], value);

            B.a(name, EventData.g, eventData);
            a(name, EventData.g, eventData);
            h.d();
        }
    }

    /**
     * Counts 1 and sends an empty detail map.
     */
    public void trackEvent(final String name) {
        if (x) return;

        synchronized (this) {
            u.incrementMetric(name, 1.0);

            HashMap<String, Object> eventData = new HashMap<>();
            B.a(name, EventData.g, eventData);
            a(name, EventData.g, eventData);
            h.d();
        }
    }

    public void trackEventWithType(final String type, final EventData eventType, Map<String, Object> eventData) {
        if (x) return;

        if (Trace.tracer != null) {
            Trace.mark(O[57] + eventType + O[59] + ((type == null) ? O[56] : type) + "");
        }

        // A null type throws only after the trace mark, which shows the type as O[56].
        if (type == null) {
            throw new NullPointerException(O[58]);
        }

        // Until a processed state has set p, B.e() is called and every type passes. After that, a
        // type not in p is dropped before any listener or counter sees it.
        if (p == null) {
            B.e();
        } else if (!p.contains(eventType)) {
            return;
        }

        // Participation listeners hear the event before the lock is taken.
        a(type, eventType, eventData);

        synchronized (this) {
            // Types o and h are sent but not counted. Other types are counted under their prefix
            // plus the name from c(...); a prefix P and the name buy would give the key Pbuy.
            if (eventType != EventData.o && eventType != EventData.h) {
                u.incrementMetric(eventType.getV3Prefix() + c(type, eventType, eventData), 1.0);
            }
            B.a(type, eventType, eventData);
            h.d();
        }
    }

    /**
     * For types l and b, builds the name from up to three values in the details. A separator from
     * O is added before a value only when text already exists, and the middle value is chosen by
     * comparing two detail entries with fixed strings. Other types use the given name unchanged.
     */
    private static String c(final String type, final EventData eventType, final Map<String, Object> eventData) {
        if (eventType == EventData.l || eventType == EventData.b) {
            String eventUserType = "";

            if (eventData.containsKey(O[12])) {
                eventUserType += eventData.get(O[15]);
            }

            if (O[26].equals(eventData.get(O[17]))) {
                if (eventData.containsKey(O[24])) {
                    if (eventUserType.length() > 0) {
                        eventUserType += O[21];
                    }
                    eventUserType += eventData.get(O[13]);
                }
            } else if (O[16].equals(eventData.get(O[19])) && eventData.containsKey(O[14])) {
                if (eventUserType.length() > 0) {
                    eventUserType += O[27];
                }
                eventUserType += eventData.get(O[18]);
            }

            // When earlier text exists, the last value follows O[25]; on its own it is appended as
            // is.
            if (eventData.containsKey(O[23])) {
                if (eventUserType.length() > 0) {
                    eventUserType += O[25] + eventData.get(O[22]) + "";
                } else {
                    eventUserType += eventData.get(O[20]);
                }
            }

            return eventUserType;
        } else {
            return type;
        }
    }

    /**
     * Forwards the update to B and notifies h; nothing is counted in the recorder.
     */
    public void updateAttributes(final String attributeName, final Map<String, Object> values) {
        if (x) return;

        synchronized (this) {
            B.a(attributeName, values);
            h.d();
        }
    }

    /**
     * Works like trackEvent, except that listeners are told before the lock is taken.
     */
    public void b(final String name) {
        if (x) return;

        HashMap<String, Object> eventData = new HashMap<>();
        a(name, EventData.g, eventData);

        synchronized (this) {
            u.incrementMetric(name, 1.0);
            B.a(name, EventData.g, eventData);
            h.d();
        }
    }

    public void incrementMetric(final String name, final double incrementValue) {
        if (x) return;

        synchronized (this) {
            u.decrementMetric(name, incrementValue);
            Map<String, Object> eventData = new HashMap<>();
            eventData.put(O[32], incrementValue);
            B.a(name, EventData.g, eventData);
            a(name, EventData.g, eventData);
            h.d();
        }
    }

    /**
     * Under the lock, latches the evaluated state, event state, attributes, flags, last timestamp
     * and pending events, filtering event properties by allowed type. It then sends with the lock
     * released. The latched event state is applied, and the events are handed over with the
     * request, only when h.a returns a connection.
     */
    public void sync() {
        if (x) {
            return;
        }

        // Capture a snapshot of the current state.
        final ExperimentState2 snapshot;
        final EventState latchedUpdate;
        final Map<String, Object> latchedAttributes;
        final Map<String, Object> latchedFlags;
        final long latchedVersion;
        final List<JSONObject> pendingEvents;
        final List latchedExperiments;
        synchronized (this) {
            snapshot = M.f();
            if (snapshot == null) {
                Log.info(n, O[0]);
                return;
            }

            latchedUpdate = u.getCurrentState();
            latchedAttributes = c.a();
            latchedFlags = c.f();
            latchedVersion = u.getLastTimestamp();

            pendingEvents = B.a();
            b(pendingEvents);

            latchedExperiments = snapshot.getData().getExperiments();
            // Without experiments in the evaluated state, nothing is sent.
            if (latchedExperiments == null || latchedExperiments.size() == 0) {
                Log.info(n, O[1]);
                return;
            }
        }

        final HttpURLConnection request = h.a(
            latchedExperiments, snapshot, latchedUpdate, latchedAttributes, latchedFlags,
            latchedVersion, pendingEvents, A());

        if (request != null) {
            u.applyState(latchedUpdate);
            B.a(pendingEvents, request);
        }
    }

    /**
     * Removes, in place, every property whose first character maps to a known event type that p
     * does not allow. An empty name is looked up as it is, and unknown prefixes are kept. Nothing
     * is removed while p is null.
     */
    protected void b(final List<JSONObject> events) {
        for (JSONObject event : events) {
            final JSONObject properties = event.optJSONObject(O[10]);
            if (properties != null) {
                final Iterator<String> userProperties = properties.keys();

                while (userProperties.hasNext()) {
                    final String property = userProperties.next();
                    final String key = property.isEmpty() ? property : property.substring(0, 1);

                    // Drop properties whose event type is not allowed
                    final EventData eventType = V3_TYPES.get(key);
                    if (eventType != null && p != null && !p.contains(eventType)) {
                        // Removing through the iterator avoids a concurrent modification of the
                        // keys being walked.
                        userProperties.remove();
                    }

                    if (RuntimeState.stopLoops) {
                        break;
                    }
                }
            }

            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }

    /**
     * Shuts down: x is set first so later calls return early, then B, the recorder and h are shut
     * down. No shown code sets x back to false.
     */
    public synchronized void m() {
        this.x = true;
        this.B.f();
        this.u.shutdown();
        this.h.a();
    }

    /**
     * Results of the current snapshot; a new empty list is returned after shutdown or before any
     * evaluation.
     */
    public synchronized List<NamedId> k() {
        if (x) {
            return new ArrayList<>();
        }

        final ConfigSnapshot result = M.j();
        if (result == null) {
            return new ArrayList<>();
        }

        return result.getResults();
    }

    public synchronized ExperimentState2 b() {
        return M.f();
    }

    public synchronized void setCustomAttributes(Map<String, Object> customProperties) {
        updateAttributeMap(AttributeScope.DEFAULT, customProperties);
    }

    public synchronized Object getAttribute(AttributeScope scope, String key) {
        return c.a(scope, key);
    }

    /**
     * Wraps the pair in a SingleEntryMap so that a single value takes the same path as a map
     * update.
     */
    public synchronized void setAttribute(AttributeScope scope, String key, Object value) {
        Map<String, Object> update = new SingleEntryMap(this, key, value);

        updateAttributeMap(scope, update);
    }

    /**
     * Re-evaluates only when c reports a change and the scope is not PARTICIPATION, so storing
     * seen counts never triggers an evaluation.
     */
    public synchronized void updateAttributeMap(AttributeScope scope, Map<String, Object> updates) {
        if (x) {
            return;
        }

        boolean somethingChanged = c.a(scope, updates);

        if (!somethingChanged || scope == AttributeScope.PARTICIPATION) {
            return;
        }

        d(O[61]);
    }

    public synchronized void refreshAttribute(AttributeScope scope) {
        c(Arrays.asList(new AttributeScope[]{scope}));
    }

    /**
     * Refreshes each scope, then re-evaluates once rather than once per scope.
     */
    public synchronized void c(List<AttributeScope> scopes) {
        if (x) {
            return;
        }

        for (AttributeScope scope : scopes) {
            c.a(scope);
            if (RuntimeState.stopLoops) {
                break;
            }
        }

        d(O[66]);
    }

    /**
     * Re-evaluation needs an evaluated ExperimentsContainer. Before the first one exists, or for
     * other data, attribute changes are only stored.
     */
    private synchronized void d(final String logMessage) {
        ExperimentState2 snapshot = M.f();
        if (snapshot == null || !(snapshot.getData() instanceof ExperimentsContainer)) {
            return;
        }

        a(new AttributeReevaluationDoneTask(this, logMessage));
    }

    /**
     * Looks up the reporting methods of the standalone SDK by reflection.
     */
    private synchronized void t() {
        try {
            Class<?> sdkClass = Class.forName(O[52]);
            z = sdkClass.getDeclaredMethod(O[53], String.class, Map.class);
            N = sdkClass.getDeclaredMethod(O[51], String.class, String[].class);

            Log.info(n, O[55]);
        } catch (final ClassNotFoundException ex) {
            Log.info(n, O[54]);
        } catch (final NoSuchMethodException ex) {
            Log.warn(n, O[50]);
        }
    }

    /**
     * Sends one event with the experiment and variant names, then one with the names of every
     * participated test from getTestInfos. A reflective failure is logged and the rest is skipped.
     */
    public synchronized void c(final Experiment3 test) {
        if (z != null && N != null && v) {
            try {
                final String eventName = O[39];
                final String experimentName = test.getExperimentName();
                final String variationName = test.getVariantName();
                final Map<String, Object> eventProperties = new HashMap<>();
                eventProperties.put(O[34], test.getExperimentName());
                eventProperties.put(O[38], test.getVariantName());
                eventProperties.put(O[35], experimentName + "" + variationName);
                // A static call, so the receiver passed to invoke is null.
                z.invoke(null, eventName, eventProperties);

                final Map<String, ApptimizeTestInfo> testInfo = getTestInfos();
                final ArrayList<String> participatedVariationNames = new ArrayList<>();
                for (final String name : testInfo.keySet()) {
                    final ApptimizeTestInfo experiment = testInfo.get(name);
                    if (experiment.userHasParticipated()) {
                        participatedVariationNames.add(experiment.getTestName() + "" +
                                experiment.getEnrolledVariantName());
                    }

                    if (RuntimeState.stopLoops) {
                        break;
                    }
                }

                final String[] namesArray = participatedVariationNames.toArray(
                        new String[participatedVariationNames.size()]);
                N.invoke(null, eventName, namesArray);
            } catch (final IllegalAccessException ex) {
                Log.warn(n, O[37]);
            } catch (final InvocationTargetException ex) {
                Log.warn(n, O[36]);
            }
        }
    }

    /**
     * Collects the enrollment time, the last participation time from k's map, and the seen count
     * stored under the same attribute name c(long) writes, with 0 when it is missing. The user and
     * install ids are added as well.
     */
    private ApptimizeTestInfo b(final Experiment3 test) {
        final Long testId = test.getId();
        Date enrolledDate = null;
        if (test.getEnrolledTime() != null) {
            enrolledDate = DeviceUtils.toDate(test.getEnrolledTime());
        }
        Date lastParticipationDate = null;
        Map<Long, Long> experimentMap = k.a();
        if (experimentMap.containsKey(testId)) {
            lastParticipationDate = DeviceUtils.toDate(experimentMap.get(testId));
        }

        final String attributeName = "" + testId + "" + test.getCycle();

        // The stored value is cast to Integer; c(long) writes Integer values under this name.
        Integer value = (Integer) c.a(AttributeScope.PARTICIPATION, attributeName);
        if (value == null) {
            value = 0;
        }

        return new ApptimizeTestInfo(test.getExperimentName(), test.getExperimentId(), test.getGroupName(), test.getVariantName(), testId, enrolledDate,
                lastParticipationDate, k.a(testId.longValue()), test.getCycle(), test.getPhase(), value,
                getSessionId(), getInstallId());
    }

    /**
     * Built from q() against the evaluated container, keyed by experiment name, and cached as an
     * unmodifiable map until w is cleared. Empty results from before an evaluation are not cached.
     * Ids missing from the container are logged and skipped.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        if (w != null) {
            Log.verbose(n, O[77]);
            return w;
        }

        Map<String, ApptimizeTestInfo> testInfo = new HashMap<>();
        final ExperimentState2 snapshot = M.f();
        if (snapshot == null) {
            return Collections.unmodifiableMap(testInfo);
        }

        final ExperimentsBase config = snapshot.getData();
        if (!(config instanceof ExperimentsContainer)) {
            return Collections.unmodifiableMap(testInfo);
        }

        final ExperimentsContainer container = (ExperimentsContainer) config;

        for (final Long testId : q()) {
            Experiment3 test = container.getExperiment(testId.longValue());
            if (test == null) {
                Log.warn(n, O[78] + testId + O[79]);
                continue;
            }

            final ApptimizeTestInfo info = b(test);
            testInfo.put(test.getExperimentName(), info);
            if (RuntimeState.stopLoops) {
                break;
            }
        }

        Log.verbose(n, O[80]);
        w = Collections.unmodifiableMap(testInfo);
        return w;
    }

    /**
     * For each group, records the first member that is among the snapshot's rule variables or
     * whose result is among its results, keyed by the group's value. The winner fields are filled
     * only for winner groups, and the exclusive fields only for exclusive ones. The map is cached
     * like getTestInfos.
     */
    public synchronized Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateInfos() {
        if (J != null) {
            Log.verbose(n, O[46]);
            return J;
        }

        Map<String, ApptimizeInstantUpdateOrWinnerInfo> instantUpdateInfo = new HashMap<>();
        final ExperimentState2 snapshot = this.M.f();
        if (snapshot == null) {
            return Collections.unmodifiableMap(instantUpdateInfo);
        }

        final ConfigSnapshot configSnapshot = this.M.j();
        if (configSnapshot == null) {
            return Collections.unmodifiableMap(instantUpdateInfo);
        }

        final ExperimentsBase config = snapshot.getData();
        if (!(config instanceof ExperimentsContainer)) {
            return Collections.unmodifiableMap(instantUpdateInfo);
        }

        final ExperimentsContainer container = (ExperimentsContainer) config;

        final Collection<?> tweakVariables = configSnapshot.getRuleVariables().values();
        final List<NamedId> winningVariables = configSnapshot.getResults();
        for (ExperimentGroup group : container.getGroups()) {
            final List<Flags> members = group.getFlags();
            if (members == null && !RuntimeState.stopLoops) {
                continue;
            }

            // Only the first matching member of each group is recorded
            for (Flags member : members) {
                final boolean matched = (member instanceof VariableRecord && tweakVariables.contains(member))
                        || (member instanceof ResultReference && winningVariables.contains(((ResultReference) member).getResult()));
                if (!matched) {
                    continue;
                }

                final Type instantUpdateType = group.isWinner() ? Type.WINNER : Type.INSTANT_UPDATE;
                final String tweakWinnerValue = group.isWinner().booleanValue() ? group.getWinnerValue() : null;
                final String tweakValue = group.isWinner().booleanValue() ? group.getValue() : null;
                final String exclusiveGroupName = group.isExclusive().booleanValue() ? group.getExclusiveGroupName() : null;
                final String exclusiveGroupValue = group.isExclusive().booleanValue() ? group.getValue() : null;
                final String experimentName = group.getExperimentName();
                final String treatmentName = group.getTreatmentName();

                final ApptimizeInstantUpdateOrWinnerInfo info = new ApptimizeInstantUpdateOrWinnerInfo(
                        instantUpdateType, tweakWinnerValue, tweakValue, exclusiveGroupName,
                        exclusiveGroupValue, experimentName, treatmentName, getSessionId(), getInstallId());
                instantUpdateInfo.put(group.getValue(), info);
                break;
            }

            if (RuntimeState.stopLoops) {
                break;
            }
        }

        Log.verbose(n, O[45]);
        J = Collections.unmodifiableMap(instantUpdateInfo);
        return J;
    }

    /**
     * Not cached: every call builds a new map holding the id, variant, experiment id and name of
     * each test, unmodifiable at both levels.
     */
    public synchronized Map<Long, Map<String, Object>> getTestsSnapshot() {
        Map<Long, Map<String, Object>> snapshot = new HashMap<>();

        final ExperimentState2 internalSnapshot = this.M.f();
        if (internalSnapshot == null) {
            return Collections.unmodifiableMap(snapshot);
        }

        final ExperimentsBase config = internalSnapshot.getData();
        if (!(config instanceof ExperimentsContainer)) {
            return Collections.unmodifiableMap(snapshot);
        }

        final ExperimentsContainer container = (ExperimentsContainer) config;
        for (Experiment3 test : container.getAllExperiments()) {
            HashMap<String, Object> testMap = new HashMap<>();
            testMap.put(O[76], test.getId());
            testMap.put(O[73], test.getVariantName());
            testMap.put(O[75], test.getExperimentId());
            testMap.put(O[74], test.getExperimentName());
            snapshot.put(test.getId(), Collections.unmodifiableMap(testMap));

            if (RuntimeState.stopLoops) {
                break;
            }
        }

        return Collections.unmodifiableMap(snapshot);
    }

    /**
     * Acts only when Equality.areEqual says the ids differ. Unenrollment notices go out for the
     * old snapshot, the new id goes to B and M, and the user-related scopes are refreshed, which
     * re-evaluates. reconcile then runs with no stale snapshot against M.j().
     */
    public synchronized void setUserId(String userID) {
        if (!Equality.areEqual(this.K, userID)) {
            a(M.j());

            this.K = userID;
            this.B.a(userID);
            this.M.a(userID);

            c(Arrays.asList(new AttributeScope[]{
                    AttributeScope.DEFAULT, AttributeScope.CUSTOMER_J, AttributeScope.CUSTOMER_A, AttributeScope.CUSTOMER_K,
                    AttributeScope.CUSTOMER_F}));

            a(null, M.j());
        }
    }

    public String getSessionId() {
        return K;
    }

    public String getInstallId() {
        return y;
    }

    public synchronized void setExperimentRunListener(
            Apptimize.OnExperimentRunListener listener) {

        this.o = listener;
    }

    public synchronized void setTestRunListener(Apptimize.OnTestRunListener listener) {
        this.L = listener;
    }

    public synchronized void setEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        this.A = listener;
    }

    public synchronized void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.g.add(listener);
    }

    public synchronized void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.g.remove(listener);
    }

    final synchronized Set<Long> q() {
        return M.h();
    }

    public synchronized Lookup getSource() {
        return this.s;
    }

    public synchronized ConfigSnapshot A() {
        return this.M.j();
    }

    public synchronized Map<String, Object> getVariables() {
        return Collections.unmodifiableMap(this.c.f());
    }

    public synchronized Map<String, Object> getAttributes() {
        return this.c.g();
    }

    public synchronized Map<String, Object> getVariables(Environment kind) {
        return this.c.a(kind);
    }

    public synchronized Map<String, Object> getAttributesByType(AttributeScope scope) {
        return this.c.b(scope);
    }

    public synchronized Map<String, Boolean> getFlags() {
        return Collections.unmodifiableMap(l.a());
    }

    public synchronized Map<String, Set<String>> getGroups() {
        return Collections.unmodifiableMap(j.getGroups());
    }

    public synchronized List<Map<String, Object>> getEntries() {
        return Collections.unmodifiableList(G.a());
    }

    public static Map<String, Object> a(AttributeStore source, AttributeScope scope) {
        return source.b(scope);
    }

    /**
     * Package-level static entry points to the private overloads, so other classes in the package
     * can call them.
     */
    static void handleEventState(DataStore store, boolean firstLoad, EventState latchedUpdate) {
        store.a(firstLoad, latchedUpdate);
    }

    static void reconcileEnrollments(DataStore store, ConfigSnapshot staleState, ConfigSnapshot updatedState) {
        store.a(staleState, updatedState);
    }

    static void notifyEnrolled(DataStore store, Experiment3 test) {
        store.a(test);
    }

    static void notifyUnenrolled(DataStore store, Experiment3 test, Apptimize.UnenrollmentReason reason) {
        store.a(test, reason);
    }

    static void finishReevaluation(DataStore store, EventState stateToApply) {
        store.a(stateToApply);
    }

    static void changeSessionCount(DataStore store, Integer delta) {
        store.a(delta);
    }

    static VariantReference variantReference(DataStore store, long testId) {
        return store.d(testId);
    }

    SessionManager getSessionManager() {
        return j;
    }

    // The variants forced on this device (the override of the bucketing), or null when none is
    synchronized Object getOverride() {
        return t.isEmpty() ? null : new HashSet<>(t);
    }

    // The screens the visual editing shows now, recorded for the upload
    public void updateScreens(List<Comparison> screens) {
        if (x) return;

        // true marks screens as shown; releaseScreens passes false.
        B.addScreens(screens, true);
    }

    // The screens it no longer shows
    public void releaseScreens(List<Comparison> screens) {
        if (x) return;

        B.addScreens(screens, false);
    }
}
