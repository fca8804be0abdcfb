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

public class ub {
    static final String n;
    private final la e;
    private final e I;
    final j2 h;
    private final p0 M;
    final uf B;
    private final pj G;
    private final td u;
    private final o6 c;
    private final hx l;
    private final am j;
    private final nx k;

    final boolean E;

    private final boolean v;

    private final String y;

    private String K;

    private final hs s;

    private final Context m;

    private final u_ F;

    private b0 b;
    private s8 d;
    private Apptimize.OnExperimentRunListener o;
    private Apptimize.OnTestRunListener L;
    private Apptimize.OnTestEnrollmentChangedListener A;
    private i_ a;
    private int f = 0;
    volatile boolean x = false;
    List<rx> r = new CopyOnWriteArrayList<>();
    private List<Apptimize.OnExperimentsProcessedListener> g = new CopyOnWriteArrayList<>();
    private List<qk> q = new CopyOnWriteArrayList<>();
    private final Set<Long> C = new HashSet<>();
    private final Set<Long> t;
    private boolean H;
    t7 i;
    private Method z = null;
    private Method N = null;
    private vj D;
    private Map<String, ApptimizeTestInfo> w = null;
    private Map<String, ApptimizeInstantUpdateOrWinnerInfo> J = null;
    private Set<ax> p = null;
    private static final String[] O;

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
        n = ub.class.getSimpleName();
    }

    public ub(
            e stateStore,
            uf trackingQueue,
            pj configProvider,
            td userHistory,
            o6 customAttributes,
            hx featureFlags,
            am sessionManager,
            nx enrollmentPolicy,
            Apptimize.OnExperimentRunListener newExperimentRunListener,
            Apptimize.OnTestRunListener newTestRunListener,
            Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
            List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners,
            hs deviceInfo,
            String packageVersion,
            String bootstrapAppKey,
            String sessionUserId,
            Map<String, Object> infoAttributes,
            Map<String, Object> userAttributes,
            sz pendingQueue,
            sz apiQueue,
            a9 extraSource,
            j2 broadcaster,
            Context context,
            s8 runtimeConfig,
            vj deviceSettings,
            boolean shouldTrack,
            boolean reflectionEnabled,
            boolean requireServerCheckin,
            boolean checkinBeforeRefresh) {

        this.e = runtimeConfig.a();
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

        F = new u_(au.c);

        t();

        this.i = new t7(this);
        this.i.b();

        try {
            this.a = new nw(this).a(O[42], ub.class.getDeclaredMethod("", Integer.class)).a(runtimeConfig.e());
        } catch (final NoSuchMethodException ex) {
            bc.h(n, O[43], ex);
        }

        sessionManager.a(new q6(this));

        final List additionalSources = new ArrayList<>();
        additionalSources.add(new qm(deviceSettings));
        additionalSources.add(sessionManager.g());
        additionalSources.add(extraSource);

        this.M = new p0(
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
                 sessionManager.a());

        broadcaster.a(this);

        M.a(new vs(this));

        // Gather participation again only when app or device info changed
        if (customAttributes.a(ui.e, infoAttributes) ||
            customAttributes.a(ui.c, userAttributes)) {
            final List<vp> testRefs = new LinkedList<>();
            for (final Long testId : q()) {
                testRefs.add(d(testId.longValue()));
                if (r3.i) {
                    b0.a = !b0.a;
                    break;
                }
            }

            trackingQueue.a(q(), testRefs);
        }

        b = new ed(this);

        final s6 currentState = stateStore.g();
        if (currentState != null) {
            t = currentState.a();
            bc.r(n, O[44] + t.toString());
        } else {
            t = new HashSet<>();
        }

        if (checkinBeforeRefresh && currentState != null) {
            return;
        }
        b.run();
        b = null;
    }

    public void e() {
        if (A() != null) {
            b = null;
        } else if (b != null) {
            b.run();
            b = null;
        }
    }

    private void a(final qr newState) {
        if (newState == null) {
            return;
        }

        for (final u test : newState.a(newState.b())) {
            a(test, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
            if (r3.i) {
                break;
            }
        }
    }

    private void a(qr staleState, qr updatedState) {
        qr.a(staleState, updatedState, new l(this));
    }

    final synchronized void f() {
        a(new fn(this));
    }

    private synchronized void a(final b0 completionTask) {
        final in latchedUpdate = u.a();

        M.a(
                latchedUpdate,
                t,
                H,
                r(),
                new f_(this, latchedUpdate, completionTask));
    }

    private synchronized void a(final in stateToApply) {
        bc.e(n, O[67]);

        final qr savedState = A();
        if (savedState != null) {
            k.a(savedState);
        }

        if (stateToApply.b() > u.g() || B.d()) {
            h.b();
        }
    }

    synchronized void b(final k1 container, final String eventName, final String eventValue, final boolean isHitEvent) {
        if (x) return;

        M.a(
            container, eventName, eventValue, isHitEvent, u.a(),
            t, H, r(), null);
    }

    void a(final k1 container, final String eventName, final String eventValue, final boolean isHitEvent) {
        this.F.a(new f9(this, container, eventName, eventValue, isHitEvent));
    }

    public synchronized void a(final k1 container, final String eventName, final String eventValue, final b0 completionTask) {
        if (x) return;

        M.a(
            container, eventName, eventValue, u.a(),
            t, H, r(), completionTask);
    }

    public synchronized void a(final k1 container) {
        if (x) return;
        M.a(container);
    }

    public synchronized void p() {
        if (x) return;
        M.a();
    }

    private synchronized void a(final boolean firstLoad, final in latchedUpdate) {
        p = D.f().g();
        B.a(p);

        C.clear();

        final List<vp> testRefs = new LinkedList<>();
        for (final Long testId : q()) {
            testRefs.add(d(testId.longValue()));
            if (r3.i) {
                break;
            }
        }

        if (firstLoad) {
            B.a(-1, q(), testRefs);
        } else {
            final int latestStateVersion = b().i().f();
            B.a(latestStateVersion, q(), testRefs);
        }

        k.a(A());

        u.a(latchedUpdate.f(), latchedUpdate.c());

        Map<String, Object> builtInAttributes;
        try {
            builtInAttributes = s.a();
        } catch (final RuntimeException ex) {
            bc.a(n, O[47], ex);
            builtInAttributes = new HashMap<>();
        }

        if (c.a(ui.h, builtInAttributes)) {
            B.a(q(), testRefs);
        }

        this.h.d();

        x();

        d();
    }

    final synchronized void x() {
        au.b.submit(new fz(this));
    }

    final void d() {
        final List<Apptimize.OnExperimentsProcessedListener> executeExperimentsProcessed;
        synchronized (this) {
            bc.g(n, O[60]);
            w = null;
            J = null;

            executeExperimentsProcessed = new LinkedList<>(g);
        }

        u3.a(new f4(this, executeExperimentsProcessed));
    }

    private void a(final u test, final Apptimize.UnenrollmentReason reason) {
        Apptimize.OnTestEnrollmentChangedListener executeEnrollmentListener;
        synchronized (this) {
            bc.g(n, O[49]);
            w = null;
            J = null;

            executeEnrollmentListener = A;
        }

        if (executeEnrollmentListener != null) {
            final ApptimizeTestInfo testInfo = b(test);
            u3.a(new fp(this, executeEnrollmentListener, testInfo, reason));
        }
    }

    private void a(final u test) {
        Apptimize.OnTestEnrollmentChangedListener executeEnrollmentListener;
        synchronized (this) {
            bc.g(n, O[5]);
            w = null;
            J = null;

            executeEnrollmentListener = A;
        }

        if (executeEnrollmentListener != null) {
            final ApptimizeTestInfo testInfo = b(test);
            u3.a(new e7(this, executeEnrollmentListener, testInfo));
        }
    }

    final synchronized p8 r() {
        int experimentsVersion = 0;
        if (b() != null) {
            experimentsVersion = b().i().f();
        }

        return new p8(
            s,
            B(),
            z(),
            h(),
            n(),
            w(),
            D.f(),
            experimentsVersion);
    }

    public void a(final Long testId) {
        if (x) return;

        t.add(testId);
        f();
        l();
    }

    public void b(final Long testId) {
        if (x) return;

        t.remove(testId);
        f();
        l();
    }

    public void u() {
        if (x) return;

        t.clear();
        f();
        l();
    }

    public synchronized void a(final rx listener) {
        this.r.add(listener);
    }

    public synchronized void a(qk listener) {
        q.add(listener);
    }

    public synchronized void l() {
        if (x) return;

        final s6 snapshot = I.g();
        if (snapshot == null) {
            bc.t(n, O[11]);
            return;
        }

        final s6 replacement = snapshot.a(t);

        // Save the state for the next app visit
        I.a(replacement);
    }

    public synchronized void c() {
        if (x) return;

        final s6 snapshot = I.g();
        if (snapshot == null) {
            bc.t(n, O[33]);
            return;
        }

        final s6 replacement = snapshot.a(e.b(), e.a());

        // Save the state for the next app visit
        I.a(replacement);
    }

    public synchronized Long o() {
        final s6 snapshot = I.g();
        if (snapshot != null) {
            return snapshot.h();
        } else {
            return null;
        }
    }

    private void a(Integer delta) {
        bc.h(n, O[2] + delta);

        if (!d.e().d()) {
            a.a(O[3], delta);
            if (!r3.i) {
                return;
            }
        }

        f += delta.intValue();
        bc.h(n, O[4] + f);

        if (f == 0) {
            synchronized (this) {
                M.k();
            }
        }
    }

    public void a(j5 registry) {
        registry.a(new sf(this));
    }

    public void a(List<iw> properties) {
        if (x) return;

        B.a(properties);
    }

    public void d(List<iw> properties) {
        if (x) return;

        B.b(properties);
    }

    public ma c(String name) {
        if (x) return null;

        Long testId = null;
        try {
            synchronized (this) {
                final qr savedState = A();
                if (savedState != null) {
                    testId = (Long) savedState.a().get(name);

                    final ma commonValue = (ma) savedState.i().get(name);
                    if (commonValue != null) {
                        return commonValue;
                    }

                    final ma tagValue = (ma) savedState.f().get(name);
                    if (tagValue != null) {
                        if (tagValue instanceof m8) {
                            bc.p(n, O[31] + mg.a(name) + O[30]);
                        } else {
                            bc.p(n, O[28] + mg.a(name) + O[29]);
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

    private void e(final long testId) {
        for (qk listener : q) {
            listener.a(testId);
            if (r3.i) {
                break;
            }
        }
    }

    private void a(final String type, final ax eventType, final Map<String, Object> details) {
        for (qk listener : q) {
            listener.a(type, eventType, details);
            if (r3.i) {
                break;
            }
        }
    }

    private void a(final Long testId, final boolean visitStarted) {
        u test;
        ApptimizeTestInfo testInfo;
        final Apptimize.OnExperimentRunListener executeExperimentRunListener;
        final Apptimize.OnTestRunListener executeTestRunListener;
        synchronized (this) {
            qr snapshot = A();

            if (snapshot == null) {
                return;
            }

            executeExperimentRunListener = o;
            executeTestRunListener = L;

            final kv experiments = snapshot.e().i();
            if (experiments instanceof k1) {
                test = ((k1) experiments).a(testId.longValue());
                testInfo = b(test);

                if (visitStarted) {
                    c(test);
                    Set testNotifierItems = new HashSet<>();
                    testNotifierItems.add(t7.a(testInfo, Boolean.valueOf(false)));
                    testNotifierItems.add(t7.a(testInfo, Boolean.valueOf(true)));
                    i.b(testNotifierItems);
                }

                if (r3.i) {
                    test = null;
                    testInfo = null;
                }
            } else {
                test = null;
                testInfo = null;
            }
        }

        if (test != null) {
            a6.b(O[8] + visitStarted + O[6] +
                    (executeExperimentRunListener != null ? O[9] : O[7]) + " " +
                    test.g() + "" + test.l() + "" + test.h());

            if (executeExperimentRunListener != null) {
                u3.a(new ei(this, executeExperimentRunListener, test, visitStarted));
            }
        }

        if (testInfo != null && executeTestRunListener != null) {
            u3.a(new e5(this, executeTestRunListener, testInfo, visitStarted));
        }
    }

    public synchronized void f(final String testName) {
        if (x) return;

        bc.g(n, O[40]);
        w = null;
        J = null;

        qr currentState = A();
        if (currentState == null) {
            return;
        }

        final Long testId = (Long) currentState.a().get(testName);
        if (testId == null) {
            return;
        }

        final u test = b(testId.longValue());
        if (test == null) {
            return;
        }

        if (currentState.i().containsKey(testName)) {
            boolean participated = k.a(testId.longValue(), test.j());
            if (!this.C.add(testId)) {
                return;
            }

            if (a6.t != null) {
                a6.b(O[41] + testId + "" + test.l() + "" + test.h());
            }

            u.a(testId.longValue());
            B.a(d(testId.longValue()));

            a(testId, participated);
            c(testId.longValue());

            h.d();
        }
    }

    private u b(final long testId) {
        s6 snapshot = M.f();
        if (snapshot == null) {
            snapshot = A().e();
            if (snapshot == null) {
                return null;
            }
        }

        final kv config = snapshot.i();
        if (!(config instanceof k1)) {
            return null;
        }

        return ((k1) config).a(testId);
    }

    private vp d(final long testId) {
        final u test = b(testId);
        if (test == null) {
            return new vp(testId, -1L, -1L);
        } else {
            return new vp(test.g(), test.n(), test.j());
        }
    }

    private void c(final long testId) {
        final u test = b(testId);
        if (test == null) {
            return;
        }

        if (test.j() == -1) {
            return;
        }

        final String attributeName = "" + testId + "" + test.n();
        final String attributeStatsName = "" + test.k() + "" + test.n();

        // Initialize both seen-count attributes together when either is missing
        if (c.a(ui.g, attributeName) == null || c.a(ui.g, attributeStatsName) == null) {
            bc.m(n, O[63] + attributeName + O[62] + attributeStatsName + O[65] + String.valueOf(test.j()));

            a(ui.g, attributeName, new Integer(test.j()));
            a(ui.g, attributeStatsName, new Integer(test.j()));
            if (!r3.i) {
                return;
            }
        }
        bc.m(n, O[64]);
    }

    public void a(long testId) {
        if (x) {
            vl.a(O[72] + testId);
            return;
        }

        vl.a(O[71] + testId);

        synchronized (this) {
            if (!this.C.add(testId)) {
                vl.a(O[69], Long.valueOf(testId));
                if (q().contains(testId)) {
                    vl.a(O[70], Long.valueOf(testId));
                }
                return;
            }
        }

        try {
            synchronized (this) {
                u.a(testId);

                if (q().contains(testId)) {
                    vl.a(O[68], Long.valueOf(testId));

                    B.a(d(testId));

                    u test = b(testId);
                    boolean participated = false;
                    if (test != null) {
                        participated = k.a(testId, test.j());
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

    public void a(final String name, final double value) {
        if (x) return;

        synchronized (this) {
            u.a(name, value);
            Map<String, Object> eventData = new HashMap<>();
            eventData.put(O[48], value);

            B.a(name, ax.g, eventData);
            a(name, ax.g, eventData);
            h.d();
        }
    }

    public void a(final String name) {
        if (x) return;

        synchronized (this) {
            u.a(name, 1.0);

            HashMap<String, Object> eventData = new HashMap<>();
            B.a(name, ax.g, eventData);
            a(name, ax.g, eventData);
            h.d();
        }
    }

    public void b(final String type, final ax eventType, Map<String, Object> eventData) {
        if (x) return;

        if (a6.t != null) {
            a6.b(O[57] + eventType + O[59] + ((type == null) ? O[56] : type) + "");
        }

        if (type == null) {
            throw new NullPointerException(O[58]);
        }

        if (p == null) {
            B.e();
        } else if (!p.contains(eventType)) {
            return;
        }

        a(type, eventType, eventData);

        synchronized (this) {
            if (eventType != ax.o && eventType != ax.h) {
                u.a(eventType.getV3Prefix() + c(type, eventType, eventData), 1.0);
            }
            B.a(type, eventType, eventData);
            h.d();
        }
    }

    private static String c(final String type, final ax eventType, final Map<String, Object> eventData) {
        if (eventType == ax.l || eventType == ax.b) {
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

    public void a(final String attributeName, final Map<String, Object> values) {
        if (x) return;

        synchronized (this) {
            B.a(attributeName, values);
            h.d();
        }
    }

    public void b(final String name) {
        if (x) return;

        HashMap<String, Object> eventData = new HashMap<>();
        a(name, ax.g, eventData);

        synchronized (this) {
            u.a(name, 1.0);
            B.a(name, ax.g, eventData);
            h.d();
        }
    }

    public void b(final String name, final double incrementValue) {
        if (x) return;

        synchronized (this) {
            u.b(name, incrementValue);
            Map<String, Object> eventData = new HashMap<>();
            eventData.put(O[32], incrementValue);
            B.a(name, ax.g, eventData);
            a(name, ax.g, eventData);
            h.d();
        }
    }

    public void g() {
        if (x) {
            return;
        }

        // Capture a snapshot of the current state.
        final s6 snapshot;
        final in latchedUpdate;
        final Map<String, Object> latchedAttributes;
        final Map<String, Object> latchedFlags;
        final long latchedVersion;
        final List<JSONObject> pendingEvents;
        final List latchedExperiments;
        synchronized (this) {
            snapshot = M.f();
            if (snapshot == null) {
                bc.o(n, O[0]);
                return;
            }

            latchedUpdate = u.a();
            latchedAttributes = c.a();
            latchedFlags = c.f();
            latchedVersion = u.g();

            pendingEvents = B.a();
            b(pendingEvents);

            latchedExperiments = snapshot.i().g();
            if (latchedExperiments == null || latchedExperiments.size() == 0) {
                bc.o(n, O[1]);
                return;
            }
        }

        final HttpURLConnection request = h.a(
            latchedExperiments, snapshot, latchedUpdate, latchedAttributes, latchedFlags,
            latchedVersion, pendingEvents, A());

        if (request != null) {
            u.a(latchedUpdate);
            B.a(pendingEvents, request);
        }
    }

    protected void b(final List<JSONObject> events) {
        for (JSONObject event : events) {
            final JSONObject properties = event.optJSONObject(O[10]);
            if (properties != null) {
                final Iterator<String> userProperties = properties.keys();

                while (userProperties.hasNext()) {
                    final String key = userProperties.next().substring(0, 1);

                    // Drop properties whose event type is not allowed
                    final ax eventType = r3.h.get(key);
                    if (eventType != null && !p.contains(eventType)) {
                        userProperties.remove();
                    }

                    if (r3.i) {
                        break;
                    }
                }
            }

            if (r3.i) {
                break;
            }
        }
    }

    public synchronized void m() {
        this.x = true;
        this.B.f();
        this.u.f();
        this.h.a();
    }

    public synchronized List<wf> k() {
        if (x) {
            return new ArrayList<>();
        }

        final qr result = M.j();
        if (result == null) {
            return new ArrayList<>();
        }

        return result.g();
    }

    public synchronized s6 b() {
        return M.f();
    }

    public synchronized void a(Map<String, Object> customProperties) {
        a(ui.e, customProperties);
    }

    public synchronized Object a(ui scope, String key) {
        return c.a(scope, key);
    }

    public synchronized void a(ui scope, String key, Object value) {
        Map<String, Object> update = new v(this, key, value);

        a(scope, update);
    }

    public synchronized void a(ui scope, Map<String, Object> updates) {
        if (x) {
            return;
        }

        boolean somethingChanged = c.a(scope, updates);

        if (!somethingChanged || scope == ui.g) {
            return;
        }

        d(O[61]);
    }

    public synchronized void a(ui scope) {
        c(Arrays.asList(new ui[]{scope}));
    }

    public synchronized void c(List<ui> scopes) {
        if (x) {
            return;
        }

        for (ui scope : scopes) {
            c.a(scope);
            if (r3.i) {
                break;
            }
        }

        d(O[66]);
    }

    private synchronized void d(final String logMessage) {
        s6 snapshot = M.f();
        if (snapshot == null || !(snapshot.i() instanceof k1)) {
            return;
        }

        a(new ek(this, logMessage));
    }

    /**
     * Looks up the reporting methods of the standalone SDK by reflection.
     */
    private synchronized void t() {
        try {
            Class<?> sdkClass = Class.forName(O[52]);
            z = sdkClass.getDeclaredMethod(O[53], String.class, Map.class);
            N = sdkClass.getDeclaredMethod(O[51], String.class, String[].class);

            bc.r(n, O[55]);
        } catch (final ClassNotFoundException ex) {
            bc.r(n, O[54]);
        } catch (final NoSuchMethodException ex) {
            bc.n(n, O[50]);
        }
    }

    public synchronized void c(final u test) {
        if (z != null && N != null && v) {
            try {
                final String eventName = O[39];
                final String experimentName = test.l();
                final String variationName = test.h();
                final Map<String, Object> eventProperties = new HashMap<>();
                eventProperties.put(O[34], test.l());
                eventProperties.put(O[38], test.h());
                eventProperties.put(O[35], experimentName + "" + variationName);
                z.invoke(null, eventName, eventProperties);

                final Map<String, ApptimizeTestInfo> testInfo = j();
                final ArrayList<String> participatedVariationNames = new ArrayList<>();
                for (final String name : testInfo.keySet()) {
                    final ApptimizeTestInfo experiment = testInfo.get(name);
                    if (experiment.userHasParticipated()) {
                        participatedVariationNames.add(experiment.getTestName() + "" +
                                experiment.getEnrolledVariantName());
                    }

                    if (r3.i) {
                        break;
                    }
                }

                final String[] namesArray = participatedVariationNames.toArray(
                        new String[participatedVariationNames.size()]);
                N.invoke(null, eventName, namesArray);
            } catch (final IllegalAccessException ex) {
                bc.n(n, O[37]);
            } catch (final InvocationTargetException ex) {
                bc.n(n, O[36]);
            }
        }
    }

    private ApptimizeTestInfo b(final u test) {
        final Long testId = test.g();
        Date enrolledDate = null;
        if (test.m() != null) {
            enrolledDate = u3.a(test.m());
        }
        Date lastParticipationDate = null;
        Map<Long, Long> experimentMap = k.a();
        if (experimentMap.containsKey(testId)) {
            lastParticipationDate = u3.a(experimentMap.get(testId));
        }

        final String attributeName = "" + testId + "" + test.n();

        Integer value = (Integer) c.a(ui.g, attributeName);
        if (value == null) {
            value = 0;
        }

        return new ApptimizeTestInfo(test.l(), test.k(), test.f(), test.h(), testId, enrolledDate,
                lastParticipationDate, k.a(testId.longValue()), test.n(), test.j(), value,
                s(), i());
    }

    public synchronized Map<String, ApptimizeTestInfo> j() {
        if (w != null) {
            bc.g(n, O[77]);
            return w;
        }

        Map<String, ApptimizeTestInfo> testInfo = new HashMap<>();
        final s6 snapshot = M.f();
        if (snapshot == null) {
            return Collections.unmodifiableMap(testInfo);
        }

        final kv config = snapshot.i();
        if (!(config instanceof k1)) {
            return Collections.unmodifiableMap(testInfo);
        }

        final k1 container = (k1) config;

        for (final Long testId : q()) {
            u test = container.a(testId.longValue());
            if (test == null) {
                bc.n(n, O[78] + testId + O[79]);
                continue;
            }

            final ApptimizeTestInfo info = b(test);
            testInfo.put(test.l(), info);
            if (r3.i) {
                break;
            }
        }

        bc.g(n, O[80]);
        w = Collections.unmodifiableMap(testInfo);
        return w;
    }

    public synchronized Map<String, ApptimizeInstantUpdateOrWinnerInfo> v() {
        if (J != null) {
            bc.g(n, O[46]);
            return J;
        }

        Map<String, ApptimizeInstantUpdateOrWinnerInfo> instantUpdateInfo = new HashMap<>();
        final s6 snapshot = this.M.f();
        if (snapshot == null) {
            return Collections.unmodifiableMap(instantUpdateInfo);
        }

        final qr configSnapshot = this.M.j();
        if (configSnapshot == null) {
            return Collections.unmodifiableMap(instantUpdateInfo);
        }

        final kv config = snapshot.i();
        if (!(config instanceof k1)) {
            return Collections.unmodifiableMap(instantUpdateInfo);
        }

        final k1 container = (k1) config;

        final Collection<?> tweakVariables = configSnapshot.f().values();
        final List<wf> winningVariables = configSnapshot.g();
        for (ng group : container.i()) {
            final List<mg> members = group.h();
            if (members == null && !r3.i) {
                continue;
            }

            // Only the first matching member of each group is recorded
            for (mg member : members) {
                final boolean matched = (member instanceof ma && tweakVariables.contains(member))
                        || (member instanceof ml && winningVariables.contains(((ml) member).f()));
                if (!matched) {
                    continue;
                }

                final wz instantUpdateType = group.j() ? wz.b : wz.c;
                final String tweakWinnerValue = group.j().booleanValue() ? group.f() : null;
                final String tweakValue = group.j().booleanValue() ? group.m() : null;
                final String exclusiveGroupName = group.i().booleanValue() ? group.l() : null;
                final String exclusiveGroupValue = group.i().booleanValue() ? group.m() : null;
                final String experimentName = group.c();
                final String treatmentName = group.k();

                final ApptimizeInstantUpdateOrWinnerInfo info = new ApptimizeInstantUpdateOrWinnerInfo(
                        instantUpdateType, tweakWinnerValue, tweakValue, exclusiveGroupName,
                        exclusiveGroupValue, experimentName, treatmentName, s(), i());
                instantUpdateInfo.put(group.m(), info);
                break;
            }

            if (r3.i) {
                break;
            }
        }

        bc.g(n, O[45]);
        J = Collections.unmodifiableMap(instantUpdateInfo);
        return J;
    }

    public synchronized Map<Long, Map<String, Object>> a() {
        Map<Long, Map<String, Object>> snapshot = new HashMap<>();

        final s6 internalSnapshot = this.M.f();
        if (internalSnapshot == null) {
            return Collections.unmodifiableMap(snapshot);
        }

        final kv config = internalSnapshot.i();
        if (!(config instanceof k1)) {
            return Collections.unmodifiableMap(snapshot);
        }

        final k1 container = (k1) config;
        for (u test : container.l()) {
            HashMap<String, Object> testMap = new HashMap<>();
            testMap.put(O[76], test.g());
            testMap.put(O[73], test.h());
            testMap.put(O[75], test.k());
            testMap.put(O[74], test.l());
            snapshot.put(test.g(), Collections.unmodifiableMap(testMap));

            if (r3.i) {
                break;
            }
        }

        return Collections.unmodifiableMap(snapshot);
    }

    public synchronized void e(String userID) {
        if (!aj.a(this.K, userID)) {
            a(M.j());

            this.K = userID;
            this.B.a(userID);
            this.M.a(userID);

            c(Arrays.asList(new ui[]{
                    ui.e, ui.j, ui.a, ui.k,
                    ui.f}));

            a(null, M.j());
        }
    }

    public String s() {
        return K;
    }

    public String i() {
        return y;
    }

    public synchronized void a(
            Apptimize.OnExperimentRunListener listener) {

        this.o = listener;
    }

    public synchronized void a(Apptimize.OnTestRunListener listener) {
        this.L = listener;
    }

    public synchronized void a(Apptimize.OnTestEnrollmentChangedListener listener) {
        this.A = listener;
    }

    public synchronized void b(Apptimize.OnExperimentsProcessedListener listener) {
        this.g.add(listener);
    }

    public synchronized void a(Apptimize.OnExperimentsProcessedListener listener) {
        this.g.remove(listener);
    }

    final synchronized Set<Long> q() {
        return M.h();
    }

    public synchronized hs y() {
        return this.s;
    }

    public synchronized qr A() {
        return this.M.j();
    }

    public synchronized Map<String, Object> B() {
        return Collections.unmodifiableMap(this.c.f());
    }

    public synchronized Map<String, Object> z() {
        return this.c.g();
    }

    public synchronized Map<String, Object> a(uq kind) {
        return this.c.a(kind);
    }

    public synchronized Map<String, Object> b(ui scope) {
        return this.c.b(scope);
    }

    public synchronized Map<String, Boolean> h() {
        return Collections.unmodifiableMap(l.a());
    }

    public synchronized Map<String, Set<String>> w() {
        return Collections.unmodifiableMap(j.f());
    }

    public synchronized List<Map<String, Object>> n() {
        return Collections.unmodifiableList(G.a());
    }

    public static Map<String, Object> a(o6 source, ui scope) {
        return source.b(scope);
    }

    static void access$100(ub store, boolean firstLoad, in latchedUpdate) {
        store.a(firstLoad, latchedUpdate);
    }

    static void access$500(ub store, qr staleState, qr updatedState) {
        store.a(staleState, updatedState);
    }

    static void access$700(ub store, u test) {
        store.a(test);
    }

    static void access$800(ub store, u test, Apptimize.UnenrollmentReason reason) {
        store.a(test, reason);
    }

    static void access$900(ub store, in stateToApply) {
        store.a(stateToApply);
    }

    static void access$1500(ub store, Integer delta) {
        store.a(delta);
    }

    static vp access$1800(ub store, long testId) {
        return store.d(testId);
    }
}
