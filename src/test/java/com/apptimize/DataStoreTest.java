/*
 * Drives DataStore end to end on Robolectric: configs arrive through handle or setExperiments,
 * variants are forced or released, attributes and the user id change, and each test checks what is
 * enrolled, which values are read and which listener calls arrive. Every listener appends to
 * calls, and the enrollment, processing and run listeners add a suffix when they run off the main
 * thread, so an awaited string without it proves delivery on the main looper. Store work finishes
 * on queues that post back to the main looper, so await sleeps and idles that looper until the
 * wanted calls appear.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    /**
     * Listeners may add from other threads while the test thread reads, which a copy-on-write list
     * tolerates.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private RuntimeContext runtime;
    /**
     * When set before config() runs, the instant update is targeted by this condition; otherwise
     * it has none.
     */
    private Condition updateTargeting;

    // Builds the store as Apptimize.setup does; the listeners record their calls (and whether on the main thread)
    private DataStore newStore() {
        return newStore(null);
    }

    // stored: the config the store finds saved when it starts (null: none)
    private DataStore newStore(ExperimentState2 stored) {
        Context app = RuntimeEnvironment.getApplication();
        ReportQueue reporter = new ReportQueue();
        // A fresh runtime for every store, kept in the field because config() reads it.
        runtime = new RuntimeContext(new Clock(), reporter, new ApptimizeAgent(reporter));
        TaskQueue primary = new TaskQueue(app);
        TaskQueue staged = new TaskQueue(app);
        ApptimizeEngine.initializeSdk(primary, staged, app, runtime);
        // The requester has an empty app key and the endpoint comes from empty Properties; no test
        // here checks those uploads.
        ApiRequester requester = new ApiRequester(new RuntimeConfig(), new Random(), new AppInfo(app), "", runtime,
                new ConnectivityChecker(app));
        SyncCoordinator uploads = new SyncCoordinator(requester, runtime, ApptimizeEngine.getEndpoint(new Properties()));
        ConfigManager configs = new ConfigManager(primary, runtime, false);
        // The saved config is set before the store is built, so the store starts from it.
        if (stored != null) {
            configs.setConfig(stored);
        }
        // The processed listeners come from a new ExperimentsManager, and "install" is the
        // anonymous id that infosReportWhatIsEnrolled reads back.
        DataStore store = new DataStore(configs, new EventUploader(runtime),
                new TargetingEntries(null), new EventRecorder(primary, runtime), new AttributeStore(primary, runtime), new FeatureFlags(),
                new SessionManager(new WakeCondition(app)), new ParticipationHistory(primary, runtime), null, null, null,
                new ExperimentsManager().getProcessedListeners(), new Lookup(Collections.<String, Object>emptyMap()),
                "1.0", "install", null, Collections.<String, Object>emptyMap(), null, primary, staged, null, uploads,
                app, runtime, new SdkSettingsHolder(null), true, false, false, false);
        store.setEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                call("enrolled " + info.getEnrolledVariantName());
            }

            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                call("unenrolled " + info.getEnrolledVariantName() + " " + reason);
            }
        });
        store.addExperimentsProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
            public void onExperimentsProcessed() {
                call("processed");
            }
        });
        store.setExperimentRunListener(new Apptimize.OnExperimentRunListener() {
            public void onExperimentRun(String experiment, String variant, boolean firstRun) {
                call("run " + variant + " " + firstRun);
            }
        });
        store.setTestRunListener(new Apptimize.OnTestRunListener() {
            public void onTestRun(ApptimizeTestInfo info, Apptimize.IsFirstTestRun first) {
                call("testRun " + info.getEnrolledVariantName() + " " + first);
            }
        });
        store.addListener(new ParticipationEventListener() {
            public void onParticipation(long id) {
                calls.add("participation " + id);
            }

            public void onEvent(String name, EventData type, Map<String, Object> details) {
                calls.add("event " + name + " " + type + " " + details.values());
            }
        });
        // Startup work may already reach the listeners; settling and then clearing gives every
        // test an empty log.
        settle();
        calls.clear();
        return store;
    }

    private void call(String what) {
        // The suffix marks any call made off the main looper, so an awaited plain string fails if
        // delivery moved to another thread.
        calls.add(Looper.myLooper() == Looper.getMainLooper() ? what : what + " off main thread");
    }

    // An experiment (id 7) with variants of the given ids, each setting "var", and an instant update setting "iu"
    // (targeted by updateTargeting, if set)
    private ExperimentsContainer config(int version, long... variantIds) throws Exception {
        List<Experiment3> variants = new ArrayList<>();
        for (long id : variantIds) {
            // Variant id N is named vN and sets var to valueN, all under experiment 7 named exp.
            variants.add(new Experiment3(id, 7L, "exp", "v" + id, "update", 1, 2, null,
                    Arrays.<Flags>asList(new VariableRecord("var", "", "value" + id, false)), null));
        }
        // The bucketing config is read with the current runtime, so a store must have been built
        // before config() is called.
        ExperimentNode node = new ExperimentNode(BucketingConfig.fromJson(new JSONObject(), runtime), variants);
        // The update has variant name uv in experiment exp2 and sets iu to on.
        ExperimentGroup update = new ExperimentGroup("update", "uv", "exp2", "t", false, null, false, null,
                updateTargeting != null ? Collections.singletonList(updateTargeting) : null,
                Arrays.<Flags>asList(new VariableRecord("iu", "", "on", false)));
        return new ExperimentsContainer(version, null, Arrays.asList(node), Arrays.asList(update), null, null);
    }

    // Runs the main looper until the calls hold each wanted one
    private void await(String... wanted) throws Exception {
        // At most 300 rounds of about 20 ms, roughly six seconds, before the assertion fails and
        // prints the calls.
        for (int i = 0; i < 300 && !calls.containsAll(Arrays.asList(wanted)); i++) {
            settle();
        }
        assertTrue(calls.toString(), calls.containsAll(Arrays.asList(wanted)));
    }

    private void settle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Runs everything posted to the main looper, where the listener calls land.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appliedConfigEnrollsForcedVariantAndNotifiesOnMainThread() throws Exception {
        DataStore store = newStore();
        // Variant 11 is forced before any config exists, and applying the config then enrolls it.
        store.a(Long.valueOf(11));
        store.handle(config(3, 10, 11), "", "", null);
        await("enrolled v11", "processed");
        // Only the forced variant is enrolled, so var reads its value11.
        assertEquals(Collections.singleton(11L), store.A().getExperimentIds());
        assertEquals("value11", store.findRecord("var").getValue());
        assertEquals(3, store.b().getData().getVersion());
        assertEquals(Collections.singleton(11L), store.b().getForcedIds());
    }

    @Test
    public void forcingAndClearingVariantReevaluates() throws Exception {
        DataStore store = newStore();
        // Nothing is forced, so nothing is enrolled.
        store.handle(config(1, 10, 11), "", "", null);
        await("processed");
        // BucketingConfig.bucket finds no digest under its emptied algorithm name: no variant is bucketed
        assertEquals(Collections.emptySet(), store.A().getExperimentIds());
        // Forcing 10 re-evaluates the config already applied, without another handle call.
        store.a(Long.valueOf(10));
        await("enrolled v10");
        assertEquals(Collections.singleton(10L), store.b().getForcedIds());
        store.b(Long.valueOf(10));
        // the instant update named as the experiment's group comes back: it counts as the winner
        await("unenrolled v10 EXPERIMENT_WINNER_SELECTED");
        // Afterwards no forced id remains.
        assertEquals(Collections.emptySet(), store.b().getForcedIds());
    }

    @Test
    public void forcingVariantOverConfigStoredBeforeStart() throws Exception {
        newStore(); // config() needs the runtime a store builds
        // The saved state holds config version 1 with variants 10 and 11; forcing 10 enrolls it
        // without any handle call.
        DataStore store = newStore(new ExperimentState2("1.0", "", "", 0, 0, config(1, 10, 11), null, "", true));
        store.a(Long.valueOf(10));
        await("enrolled v10");
    }

    @Test
    public void stagedConfigReplacesAndThenRestoresLiveOne() throws Exception {
        DataStore store = newStore();
        store.a(Long.valueOf(10));
        store.handle(config(1, 10, 11), "", "", null);
        await("enrolled v10", "processed");
        calls.clear();
        // The config now holds only variant 20, so the forced 10 is unenrolled with reason OTHER.
        store.setExperiments(config(1, 20));
        await("unenrolled v10 OTHER", "processed");
        assertEquals(Collections.singletonList(20L), ids(store.b()));
        calls.clear();
        store.p();
        // The live config with 10 and 11 comes back, and the still forced 10 is enrolled again.
        await("enrolled v10", "processed");
        assertEquals(Arrays.asList(10L, 11L), ids(store.b()));
        assertEquals(Collections.singleton(10L), store.A().getExperimentIds());
    }

    private static List<Long> ids(ExperimentState2 state) {
        List<Long> ids = new ArrayList<>();
        for (Experiment3 variant : state.getData().getExperiments()) {
            ids.add(variant.getId());
        }
        return ids;
    }

    @Test
    public void attributeChangeReevaluatesAndUserIdChangeUnenrollsAll() throws Exception {
        DataStore store = newStore();
        // The update now needs attribute a to equal x; it is set before config() so the update
        // carries it.
        updateTargeting = ConditionTest.rule(new Condition.AttributeValueSource("a"), Condition.Operator.EQUALS, "x");
        store.handle(config(1, 10, 11), "", "", null);
        await("processed");
        assertNull(store.findRecord("iu"));
        store.setAttribute(AttributeScope.DEFAULT, "a", "x");
        // Setting a to x applies the update at once, without awaiting, so this re-evaluation
        // happens inside setAttribute.
        assertEquals("on", store.findRecord("iu").getValue());
        ConfigSnapshot before = store.A();
        store.setAttribute(AttributeScope.DEFAULT, "a", "x");
        // Setting the same value again gives back the very same object.
        assertSame(before, store.A());
        store.setAttribute(AttributeScope.DEFAULT, "a", "y");
        // A different value drops the update.
        assertNull(store.findRecord("iu"));
        // a variant is enrolled only when forced, whatever its targeting (no bucket): an attribute cannot unenroll it
        store.a(Long.valueOf(11));
        await("enrolled v11");
        calls.clear();
        // Changing the user id unenrolls with CUSTOMER_USER_ID_CHANGED and, the variant still
        // forced, enrolls it again; the session id becomes the new user id.
        store.setUserId("u2");
        await("unenrolled v11 CUSTOMER_USER_ID_CHANGED", "enrolled v11");
        assertEquals("u2", store.getSessionId());
        assertEquals(Collections.singleton(11L), store.A().getExperimentIds());
    }

    @Test
    public void variableReadRecordsParticipationOnce() throws Exception {
        DataStore store = newStore();
        store.a(Long.valueOf(11));
        store.handle(config(1, 10, 11), "", "", null);
        await("processed");
        // Queue size before the read: the first read adds exactly one entry, and the second adds
        // none.
        int queued = store.B.a().size();
        // as ApptimizeEngine.getVariableValue does
        assertEquals("value11", store.findRecord("var").getValue());
        // Reading the value and then calling refreshTest records participation, with the run
        // listeners reporting a first run.
        store.refreshTest("var");
        await("participation 11", "run v11 true", "testRun v11 YES");
        assertEquals(queued + 1, store.B.a().size());
        ApptimizeTestInfo info = store.getTestInfos().get("exp");
        assertTrue(info.userHasParticipated());
        assertEquals(Integer.valueOf(2), info.getParticipationPhase());
        calls.clear();
        // A second read still reaches the participation listener, but no run listener fires and
        // nothing more is queued.
        store.findRecord("var");
        store.refreshTest("var");
        settle();
        assertEquals(Collections.singletonList("participation 11"), calls);
        assertEquals(queued + 1, store.B.a().size());
    }

    @Test
    public void trackedEventsAreQueuedAndDisallowedKindDropped() throws Exception {
        DataStore store = newStore();
        // before the first processing every kind is taken; the server settings then drop it from the queue
        store.trackEventWithType("t0", EventData.e, Collections.<String, Object>emptyMap());
        assertEquals(Arrays.asList("event t0 e []"), calls);
        store.handle(config(1, 10), "", "", null);
        await("processed");
        calls.clear();
        store.B.e();
        int queued = store.B.a().size();
        // Exactly one entry is queued at this point.
        assertEquals(1, queued);
        store.trackEvent("e");
        store.trackMetric("m", 2.5);
        // trackEvent and trackMetric reach the listener as type g, the metric carrying its 2.5.
        assertEquals(Arrays.asList("event e g []", "event m g [2.5]"), calls);
        assertEquals(queued + 2, store.B.a().size());
        // the default server settings allow only custom events
        store.trackEventWithType("t", EventData.e, Collections.<String, Object>emptyMap());
        // The log stays at two calls and the queue does not grow.
        assertEquals(2, calls.size());
        assertEquals(queued + 2, store.B.a().size());
        // an enrolled variant's settings become the server settings; with no feature list they allow the kinds of
        // every feature (the emptied feature names leave one feature: kinds o, h and a)
        store.a(Long.valueOf(12));
        await("processed");
        calls.clear();
        store.handle(new ExperimentsContainer(2, null, Arrays.asList(new ExperimentNode(BucketingConfig.fromJson(
                new JSONObject(), runtime), Arrays.asList(new Experiment3(12L, 8L, "x", "v12", "", 1, -1, null, null,
                SdkSettings.EMPTY)))), null, null, null), "", "", null);
        await("processed");
        calls.clear();
        store.trackEventWithType("t", EventData.a, Collections.<String, Object>emptyMap());
        store.trackEventWithType("t", EventData.e, Collections.<String, Object>emptyMap());
        // Type a is now taken and type e refused.
        assertEquals(Arrays.asList("event t a []"), calls);
        // SdkSettings.current is static, so it is reset for the tests that follow.
        SdkSettings.current = SdkSettings.DEFAULT;
    }

    @Test
    public void infosReportWhatIsEnrolled() throws Exception {
        DataStore store = newStore();
        store.handle(config(1, 10, 11), "", "", null);
        await("processed");
        // With no variant forced there are no test infos, and the instant update is listed under
        // its variant name uv.
        assertEquals(Collections.emptyMap(), store.getTestInfos());
        ApptimizeInstantUpdateOrWinnerInfo update = store.getInstantUpdateInfos().get("uv");
        assertEquals(ApptimizeInstantUpdateOrWinnerInfo.Type.INSTANT_UPDATE, update.getType());
        assertEquals("exp2", update.getExperimentName());
        store.a(Long.valueOf(11));
        await("enrolled v11");
        ApptimizeTestInfo info = store.getTestInfos().get("exp");
        assertEquals(Long.valueOf(11), info.getEnrolledVariantId());
        assertEquals("install", info.getAnonymousUserId());
        // forcing a variant leaves the instant updates out
        assertEquals(Collections.emptyMap(), store.getInstantUpdateInfos());
        // every value of a test's snapshot is put under one emptied key: the last one, the experiment name, stays
        Map<Long, Map<String, Object>> tests = store.getTestsSnapshot();
        assertEquals(Collections.singletonMap("", "exp"), tests.get(11L));
        // The snapshot holds two entries, one of them under the forced id 11.
        assertEquals(2, tests.size());
    }

    @Test
    public void ruleSetAppliesFirstOfExclusiveGroupsAndWinners() throws Exception {
        DataStore store = newStore();
        // v1 and v2 share exclusive group x, so only v1 applies: a is 1 and v2's b never appears,
        // while the winner v4 refers to variant 10 and sets d.
        List<ExperimentGroup> groups = Arrays.asList(
                group("v1", false, "x", new VariableRecord("a", "", "1", false)),
                group("v2", false, "x", new VariableRecord("a", "", "2", false), new VariableRecord("b", "", "2", false)),
                group("v4", true, null, new ResultReference("m", new NamedId(10L, "v10")), new VariableRecord("d", "", "4", false)));
        store.handle(new ExperimentsContainer(1, null, null, groups,
                Arrays.asList(new ConfigRule(null, Collections.<Condition>emptyList(), new NamedId(99L, "r"))), null), "", "", null);
        await("processed");
        assertEquals("1", store.findRecord("a").getValue());
        assertNull(store.findRecord("b"));
        assertEquals("4", store.findRecord("d").getValue());
        // After the first call, the only listener call is participation for the winner's variant
        // 10.
        assertEquals(Arrays.asList("participation 10"), calls.subList(1, calls.size()));
        // The winner's id 10 comes before the rule's id 99.
        assertEquals(Arrays.asList(new NamedId(10L, "v10"), new NamedId(99L, "r")), store.k());
        Map<String, ApptimizeInstantUpdateOrWinnerInfo> infos = store.getInstantUpdateInfos();
        assertEquals(new java.util.HashSet<>(Arrays.asList("v1", "v4")), infos.keySet());
        assertEquals(ApptimizeInstantUpdateOrWinnerInfo.Type.WINNER, infos.get("v4").getType());
        // The winner value is the w that every group() call passes.
        assertEquals("w", infos.get("v4").getWinnerValue());
        assertEquals("x", infos.get("v1").getExclusiveGroupName());
    }

    /**
     * Group g plus value, with variant name value and experiment e plus value; it is exclusive
     * exactly when a group name is given.
     */
    private static ExperimentGroup group(String value, boolean winner, String exclusive, Flags... flags) {
        return new ExperimentGroup("g" + value, value, "e" + value, "t", winner, "w", exclusive != null, exclusive, null,
                Arrays.asList(flags));
    }
}
