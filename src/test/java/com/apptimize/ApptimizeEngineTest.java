/*
 * Drives ApptimizeEngine end to end under Robolectric. Each test clears the SDK's static state,
 * declares ApptimizeService for the current process and sets up through Apptimize.setup against a
 * fresh backend that serves configs and records requests. Many tests then enrol in variant 11 by
 * handing the store a one-experiment config. Enrolment listener calls are kept as strings in
 * calls, and await idles the main looper until the wanted strings appear. The tests cover config
 * download, code blocks, variables, setup properties, event upload, user id changes and
 * processed-experiments listeners.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because listener calls may land on other threads while the test thread reads
     * the list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private BackendStandIn backend;
    private ApptimizeEngine engine;

    /** A code block: its baseline, a variant method and one that throws; records what ran. */
    public static class Block extends ApptimizeTest {
        /**
         * Records each method that ran, in order.
         */
        final List<String> ran = new ArrayList<>();

        public void baseline() {
            ran.add("baseline");
        }

        public void variant() {
            ran.add("variant");
        }

        /**
         * Throws before recording, so a failing variant leaves nothing in ran.
         */
        public void fails() {
            throw new IllegalStateException();
        }
    }

    // setup keeps its engine, and the agent which process it is in, for good: each test starts afresh
    @Before
    public void start() throws Exception {
        // A new backend for each test; stop closes it.
        prepare(app);
        backend = new BackendStandIn();
    }

    /** Forgets the last setup, and declares the SDK's service as the app's manifest does. */
    static void prepare(Application app) throws Exception {
        // Cleared first, so an engine or agent left in static fields by an earlier test cannot be
        // reused.
        forget();
        ServiceInfo info = new ServiceInfo();
        info.name = ApptimizeService.class.getName();
        info.packageName = app.getPackageName();
        // The current process name makes the declared service belong to this process.
        info.processName = DeviceUtils.getCurrentProcessName(app);
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void stop() throws Exception {
        // Disables before clearing the static engine, then closes the backend.
        Apptimize.disable();
        forget();
        backend.close();
    }

    static void forget() throws Exception {
        Apptimize.engine = null;
        // checked is a private static flag of ApptimizeAgent, so it is reset by reflection with a
        // null target.
        Field checked = ApptimizeAgent.class.getDeclaredField("checked");
        checked.setAccessible(true);
        checked.set(null, false);
        ApptimizeService.agent = null;
        ExperimentFetcher.setFetching(false);
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Sets the SDK up as an app does, against the backend stand-in, and hears the enrollments. */
    private ApptimizeEngine setup() {
        Properties props = new Properties();
        props.setProperty("", backend.endpoint());
        // setup can return null; the listener is added only to a real engine, and the null is
        // returned as it is.
        engine = Apptimize.setup(app, "AppKey0123456789", null, props);
        if (engine != null) {
            engine.addEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
                public void onEnrolledInTest(ApptimizeTestInfo info) {
                    // Strings such as "enrolled v11" and "unenrolled CUSTOMER_USER_ID_CHANGED" are
                    // what await looks for.
                    calls.add("enrolled " + info.getEnrolledVariantName());
                }

                public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                    calls.add("unenrolled " + reason);
                }
            });
        }
        return engine;
    }

    /** Hands the store a config whose one variant (11) carries code blocks and variables, and waits till applied. */
    private void apply(int version) throws Exception {
        // Variant 11: block names Block.variant, missing names none, which Block lacks, and throws
        // names fails; var holds a string, and typed holds 5 under type x.
        Experiment3 variant = new Experiment3(11L, 7L, "exp", "v11", null, 1, 2, null, Arrays.<Flags>asList(
                new TestMethodInfo("block", "variant", false, "", null),
                new TestMethodInfo("missing", "none", false, "", null),
                new TestMethodInfo("throws", "fails", false, "", null),
                new VariableRecord("var", "", "value", false), new VariableRecord("typed", "x", 5, false)), null);
        ExperimentNode node = new ExperimentNode(BucketingConfig.fromJson(new JSONObject(), engine.getRuntimeContext()),
                Collections.singletonList(variant));
        CountDownLatch applied = new CountDownLatch(1);
        // The Task runs once the store has applied the config, and the latch lets the test wait
        // for it.
        engine.getStore().handle(new ExperimentsContainer(version, null, Collections.singletonList(node), null, null,
                null), "", "", new Task() {
                    @Override
                    public void run() {
                        applied.countDown();
                    }
                });
        // Fails the test if the config is not applied within 10 seconds.
        assertTrue(applied.await(10, TimeUnit.SECONDS));
    }

    // The bucketing's digest name is emptied: only a forced variant enrols
    private void enrol() throws Exception {
        // 11 is the variant id that apply builds.
        engine.getStore().a(Long.valueOf(11));
        apply(1);
        await("enrolled v11");
    }

    private void await(String... wanted) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds; idling the main looper each round runs the
        // listener calls posted there.
        for (int i = 0; i < 500 && !calls.containsAll(Arrays.asList(wanted)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On failure, the message lists every call heard.
        assertTrue(calls.toString(), calls.containsAll(Arrays.asList(wanted)));
    }

    @Test
    public void setupDownloadsTheConfigFromTheEndpointOfItsProperties() throws Exception {
        // Serves a container at version 3 with every other field null.
        backend.serve(new ExperimentsContainer(3, null, null, null, null, null).toJson().toString());
        DataStore store = setup().getStore();
        // The download runs in the background, so this polls for up to about 5 seconds until
        // store.b() is set.
        for (int i = 0; i < 500 && store.b() == null; i++) {
            Thread.sleep(10);
        }
        // the document's fields collapse to its one emptied key: what is stored is that it came from this endpoint
        assertEquals(CryptoUtil.hashLists(Collections.singletonList(backend.endpoint())), store.b().getUrlsHash());
        // The first request must be a GET whose path starts with the app key.
        assertTrue(backend.requests().get(0).startsWith("GET /AppKey0123456789"));
    }

    @Test
    public void runTestByNameRunsTheEnrolledVariantElseBaselineAndHandsBackWhatTheVariantThrows() throws Exception {
        setup();
        Block block = new Block();
        // Not yet enrolled: baseline runs, and nothing is handed back.
        assertNull(engine.runTestByName("block", block));
        enrol();
        engine.runTestByName("block", block);
        engine.runTestByName("missing", block);
        // The variant's exception is returned, not thrown.
        RuntimeException thrown = engine.runTestByName("throws", block);
        // Trace: before enrolment, baseline; block runs variant; missing has no method none, so
        // baseline; throws adds nothing, since fails throws first.
        assertEquals(Arrays.asList("baseline", "variant", "baseline"), block.ran);
        assertTrue(thrown instanceof IllegalStateException);
    }

    @Test
    public void getVariableValueGivesTheConfigValueAndTheDefaultOnATypeMismatch() throws Exception {
        setup();
        enrol();
        // pending is private to ReportQueue, so it is read by reflection from the engine's
        // reporter.
        Field pending = ReportQueue.class.getDeclaredField("pending");
        pending.setAccessible(true);
        Map<?, ?> reported = (Map<?, ?>) pending.get(engine.getRuntimeContext().getReporter());
        assertEquals("value", engine.getVariableValue(ApptimizeVar.createString("var", "default")));
        assertFalse(reported.containsKey(Status.VARIABLE_MISMATCH));
        // every type name the app declares is emptied (""): a config value of another type is refused
        assertEquals(Integer.valueOf(1), engine.getVariableValue(ApptimizeVar.createInteger("typed", 1)));
        assertTrue(reported.containsKey(Status.VARIABLE_MISMATCH));
    }

    @Test
    public void setupRefusesAKeyItDoesNotAllowAndIntervalsAreRaisedToTheMinimumOrRefused() {
        Properties props = new Properties();
        props.setProperty("region", "eu");
        try {
            // region is not an allowed key, so setup throws ApptimizeException.
            Apptimize.setup(app, "AppKey0123456789", null, props);
            fail();
        } catch (ApptimizeException expected) {
        }
        // The one emptied key names every setting: its value is the region and both intervals at once
        props = new Properties();
        props.setProperty("", "100");
        // 100 is below the minimum, so both intervals come back raised to 3000.
        assertEquals(Long.valueOf(3000), ApptimizeEngine.getPollingInterval(props));
        assertEquals(Long.valueOf(3000), ApptimizeEngine.getRefreshInterval(props));
        props.setProperty("", "5000");
        // 5000 is above the minimum and is kept.
        assertEquals(Long.valueOf(5000), ApptimizeEngine.getPollingInterval(props));
        // A value that is not a number makes both getters throw.
        props.setProperty("", "soon");
        for (int i = 0; i < 2; i++) {
            try {
                // i = 0 tries the polling interval and i = 1 the refresh interval; a returned
                // value instead of a throw fails the test with that value.
                Long interval = i == 0 ? ApptimizeEngine.getPollingInterval(props)
                        : ApptimizeEngine.getRefreshInterval(props);
                fail(String.valueOf(interval));
            } catch (ApptimizeException expected) {
            }
        }
    }

    @Test
    public void trackedEventAndValueReachTheBackendOnTheNextUpload() throws Exception {
        setup();
        enrol();
        DataStore store = engine.getStore();
        // Counting from the size before means entries queued earlier do not matter.
        int before = store.B.a().size();
        engine.trackEvent("clicked", EventData.g, new HashMap<String, Object>());
        engine.recordNumericValue("revenue", 2.5);
        List<JSONObject> queued = store.B.a();
        // One entry each for the event and the numeric value.
        assertEquals(before + 2, queued.size());
        store.sync();
        // The upload sends the queue as it is then (the value's emptied property name is a type the settings do not
        // permit: it is dropped), and the queue empties once the backend took it
        String sent = new JSONArray(queued).toString();
        assertTrue(backend.awaitPosted(1, 10000).stream().anyMatch(body -> body.contains(sent)));
        // Polls for up to about 5 seconds until store.B.d() turns false.
        for (int i = 0; i < 500 && store.B.d(); i++) {
            Thread.sleep(10);
        }
        assertFalse(store.B.d());
    }

    @Test
    public void setUserIdentifierStoresTheIdAndReevaluatesTheEnrollments() throws Exception {
        setup();
        enrol();
        // Cleared so that only the calls after the id change are checked.
        calls.clear();
        engine.setUserIdentifier("user-1");
        // the id is written off the main thread
        for (int i = 0; i < 500 && !"user-1".equals(DeviceUtils.getStoredUserId(app)); i++) {
            Thread.sleep(10);
        }
        assertEquals("user-1", DeviceUtils.getStoredUserId(app));
        // Changing the id must both unenrol with CUSTOMER_USER_ID_CHANGED and enrol in v11 again.
        await("unenrolled CUSTOMER_USER_ID_CHANGED", "enrolled v11");
    }

    @Test
    public void experimentsProcessedListenerIsToldOnlyWhileAdded() throws Exception {
        setup();
        // Kept in a variable so that the same instance can be removed.
        Apptimize.OnExperimentsProcessedListener removed = () -> calls.add("removed");
        engine.addExperimentsProcessedListener(removed);
        engine.addExperimentsProcessedListener(() -> calls.add("kept"));
        // Both listeners hear the first processed config.
        apply(1);
        await("removed", "kept");
        engine.removeExperimentsProcessedListener(removed);
        calls.clear();
        // Version 2 is applied after one listener is removed.
        apply(2);
        await("kept");
        // Exactly one call: the removed listener was not told, and the kept one was told once.
        assertEquals(Collections.singletonList("kept"), calls);
    }
}
