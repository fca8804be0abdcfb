/*
 * Tests the persistence and bookkeeping pieces under the store. It covers SettingsStore saves and
 * loads, ConfigManager writes, EventRecorder versions and metrics, and ConfigSnapshot.reconcile's
 * unenrollment reasons. It also covers ReportQueue handing reports to a DataStore, EventBuffer
 * draining into the database, sampling by device id and SdkPreferences edits. Each test makes its
 * own TaskQueue over the app's database, and the shared reporter logs every Status into reported
 * so tests can check the exact sequence. Saves run on ThreadPools.scheduledExecutor, so tests call
 * drain before reading the database.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredStateTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, since reports may be added from the scheduler thread while the test reads the
     * list.
     */
    private final List<Status> reported = new CopyOnWriteArrayList<>();
    private final ReportQueue reporter = new ReportQueue() {
        @Override
        public void record(Status status, Map<String, Object> attributes) {
            reported.add(status);
            super.record(status, attributes);
        }
    };
    private final RuntimeContext runtime = new RuntimeContext(new Clock(), reporter, new ApptimizeAgent(reporter));

    // Waits until the single scheduler thread has run what was due within the delay (the coalesced saves)
    private static void drain(long delayMillis) throws Exception {
        // get blocks until the no-op has run, and by then the tasks due at or before the same
        // delay have run too.
        ThreadPools.scheduledExecutor.schedule(() -> { }, delayMillis, TimeUnit.MILLISECONDS).get();
    }

    private static String stored(TaskQueue queue) {
        // The read transaction is ended in finally, even if the read throws.
        DbTransaction tx = queue.getDatabase().beginRead();
        try {
            return tx.readString("");
        } finally {
            tx.end();
        }
    }

    private static Experiment3 variant(long id, long experiment, String group) {
        // Names come from the numbers: experiment 7 and id 10 give "e7" and "v10".
        return new Experiment3(id, experiment, "e" + experiment, "v" + id, group, 1, 2, null, null, null);
    }

    /**
     * Backed by a one-element array so the test can see what load wrote. With fails set,
     * fetchValue throws JSONException, which makes the save report ERROR.
     */
    private static StoredSetting<Long> setting(final long[] value, final boolean fails) {
        return new StoredSetting<Long>() {
            public String getName() {
                return "";
            }

            public Long fetchValue() throws JSONException {
                if (fails) {
                    throw new JSONException("");
                }
                return value[0];
            }

            public void applyValue(Long loaded) {
                value[0] = loaded;
            }
        };
    }

    @Test
    public void settingSavedIsLoadedByNewStoreAndFailedSaveReported() throws Exception {
        TaskQueue queue = new TaskQueue(app);
        ConfigManager hook = new ConfigManager(queue, runtime, false); // one of the SDK's states, the lock of the saves
        SettingsStore store = new SettingsStore(hook, queue, runtime);
        store.register(SettingsStore.longStore, setting(new long[] {42}, false));
        store.register(SettingsStore.longStore, setting(new long[] {0}, true));
        // scheduleSave(0) then drain(0) runs the save at once: the failing setting is reported as
        // ERROR once, and the other is still stored as 42.
        store.scheduleSave(0);
        drain(0);
        assertEquals(Collections.singletonList(Status.ERROR), reported);
        long[] loaded = {0};
        // A new store over the same queue reads back the stored 42.
        SettingsStore restarted = new SettingsStore(hook, queue, runtime);
        restarted.register(SettingsStore.longStore, setting(loaded, false));
        restarted.load();
        assertEquals(42, loaded[0]);
        // a disabled store neither saves nor loads
        restarted.disable();
        loaded[0] = 7;
        restarted.save();
        restarted.load();
        assertEquals(7, loaded[0]);
        // The database still holds 42, since the disabled store did not write 7.
        assertEquals("42", stored(queue));
    }

    @Test
    public void configIsSavedButNotGivenBackAfterRestart() throws Exception {
        TaskQueue queue = new TaskQueue(app);
        ConfigManager manager = new ConfigManager(queue, runtime, false);
        ExperimentState2 config = new ExperimentState2("1", null, null, 5, 6, new ExperimentsContainer(3, null, null,
                null, null, null), null, null, true);
        // getConfig returns the config at once, while its JSON is written later; drain(50) waits
        // long enough for that.
        manager.setConfig(config);
        assertEquals(config, manager.getConfig());
        drain(50);
        assertEquals(config.toJson().toString(), stored(queue));
        // the config's JSON keeps one value under its emptied keys (no experiments): a new manager cannot load it
        assertNull(new ConfigManager(queue, runtime, false).getConfig());
        // The failed load of the stored JSON reports FAILED twice.
        assertEquals(Arrays.asList(Status.FAILED, Status.FAILED), reported);
        // the staged manager's sync removes the stored config
        manager.triggerSync();
        assertNull(stored(queue));
    }

    private static Map<?, ?> metrics(Subscription entry) throws Exception {
        Field values = MetricSnapshot.class.getDeclaredField("values");
        values.setAccessible(true);
        // The counter's values map is private, so it is read through reflection.
        return (Map<?, ?>) values.get(entry.counter);
    }

    @Test
    public void recorderCountsParticipationAndMetricsAndDropsUploadedEntries() throws Exception {
        EventRecorder recorder = new EventRecorder(new TaskQueue(app), runtime);
        Subscription entry = new Subscription(variant(10, 7, null));
        recorder.update(Collections.singletonMap(10L, entry), Collections.singletonList(entry));
        // While entry 10 is current the first increment leaves its counter empty; after
        // removeEvent(10) the later changes are recorded.
        recorder.incrementMetric("m", 1);
        assertTrue(metrics(entry).isEmpty());
        recorder.removeEvent(10L);
        recorder.incrementMetric("m", 2.5);
        recorder.incrementMetric("m", 1);
        recorder.decrementMetric("n", 4);
        // m sums 2.5 + 1 to 3.5, and decrementMetric records n as a positive 4.0.
        assertEquals(3.5, metrics(entry).get("m"));
        assertEquals(4.0, metrics(entry).get("n"));
        // the counter's JSON keeps the participation count alone under its emptied keys
        assertEquals(1, entry.toJson().getJSONObject("").getLong(""));
        EventState uploaded = recorder.getCurrentState();
        // Version 6 counts one step per change: update, increment, removeEvent, two increments and
        // a decrement.
        assertEquals(6, uploaded.getVersion());
        // Applying the uploaded state drops the uploaded entries but keeps 10 in the map, and
        // remembers 6 as the last timestamp.
        recorder.applyState(uploaded);
        assertEquals(Collections.emptyList(), recorder.getCurrentState().getEntries());
        assertEquals(Collections.singleton(10L), recorder.getCurrentState().getEntryMap().keySet());
        assertEquals(6, recorder.getLastTimestamp());
    }

    @Test
    public void recorderTakesOnlyNewerUploadedStates() throws Exception {
        EventRecorder recorder = new EventRecorder(new TaskQueue(app), runtime);
        Subscription entry = new Subscription(variant(10, 7, null));
        recorder.update(Collections.singletonMap(10L, entry), Collections.singletonList(entry));
        EventState uploaded = recorder.getCurrentState();
        // After one update the version is 1, so applying it records 1; update then puts the
        // entries back.
        recorder.applyState(uploaded);
        recorder.update(null, uploaded.getEntries());
        // a state as old as the last applied one, or older, changes nothing
        recorder.applyState(uploaded);
        recorder.applyState(new EventState(uploaded.getEntryMap(), uploaded.getEntries(), 0));
        // Neither the repeat nor timestamp 0 moved the last timestamp off 1 or touched the
        // entries.
        assertEquals(1, recorder.getLastTimestamp());
        assertEquals(uploaded.getEntries(), recorder.getCurrentState().getEntries());
        try {
            // A negative timestamp is rejected with IllegalStateException.
            recorder.applyState(new EventState(uploaded.getEntryMap(), uploaded.getEntries(), -1));
            throw new AssertionError();
        } catch (IllegalStateException expected) {
        }
        recorder.shutdown();
        recorder.removeEvent(10L);
        // After shutdown, removeEvent still counts as a change, taking the version from 1 to 2.
        assertEquals(2, recorder.getCurrentState().getVersion());
    }

    // Old: 10 (experiment 1), 20 (2), 40 (4, group g), 50 (5), 60 (6); new: 11 (1), 30 (3), 50, with g's value active
    @Test
    public void reconcileReportsEachUnenrollmentReasonAndNewEnrollments() {
        Experiment3[] variants = {variant(10, 1, null), variant(11, 1, null), variant(20, 2, null),
                variant(30, 3, null), variant(40, 4, "g"), variant(50, 5, null), variant(60, 6, null)};
        VariableRecord winner = new VariableRecord("x", "", "w", false);
        ExperimentGroup group = new ExperimentGroup("g", "w", "e4", "t", true, "w", false, null, null,
                Collections.<Flags>singletonList(winner));
        // The trailing ids are the variants the device is enrolled in, for each snapshot.
        ConfigSnapshot before = snapshot(Arrays.asList(variants), null, null, 10L, 20L, 40L, 50L, 60L);
        List<Experiment3> kept = new ArrayList<>(Arrays.asList(variants));
        // Index 2 is variant 20, so experiment 2 is gone from the new config.
        kept.remove(2);
        ConfigSnapshot after = snapshot(kept, group, winner, 11L, 30L, 50L);
        final List<String> calls = new ArrayList<>();
        // Expected calls: 10 moved to 11 within experiment 1 (VARIANT_CHANGED), experiment 2 was
        // removed (EXPERIMENT_STOPPED), and group g has its winner active
        // (EXPERIMENT_WINNER_SELECTED). Variant 60 left enrollment though its experiment stayed
        // (OTHER), 50 is unchanged, and 11 and 30 come through unenroll as new enrollments.
        ConfigSnapshot.reconcile(before, after, new UnenrollmentListener() {
            public void unenroll(Experiment3 experiment) {
                calls.add("enrolled " + experiment.getId());
            }

            public void unenrollWithReason(Experiment3 experiment, Apptimize.UnenrollmentReason reason) {
                calls.add(experiment.getId() + " " + reason);
            }
        });
        assertEquals(new HashSet<>(Arrays.asList("10 VARIANT_CHANGED", "20 EXPERIMENT_STOPPED",
                "40 EXPERIMENT_WINNER_SELECTED", "60 OTHER", "enrolled 11", "enrolled 30")), new HashSet<>(calls));
        // A size of 6 rules out repeated calls, which the set comparison would hide.
        assertEquals(6, calls.size());
    }

    /**
     * Puts the variants in one experiment node with bucketing read from an empty JSON object, adds
     * the group when given, and marks variable x active; the ids become the enrolled set.
     */
    private ConfigSnapshot snapshot(List<Experiment3> variants, ExperimentGroup group, VariableRecord active,
                                    Long... ids) {
        ExperimentsContainer data = new ExperimentsContainer(1, null, Collections.singletonList(new ExperimentNode(
                BucketingConfig.fromJson(new JSONObject(), runtime), variants)),
                group != null ? Collections.singletonList(group) : null, null, null);
        return new ConfigSnapshot(new ExperimentState2("1", null, null, 0, 0, data, null, null, true),
                Collections.<String, VariableRecord>emptyMap(), active != null ? Collections.singletonMap("x", active)
                : Collections.<String, VariableRecord>emptyMap(), Collections.<String, Long>emptyMap(),
                new HashSet<>(Arrays.asList(ids)), Collections.<String>emptySet(), Collections.<NamedId>emptyList());
    }

    @Test
    public void reportQueueForwardsFirstReportPerStatusToItsStore() throws Exception {
        TaskQueue primary = new TaskQueue(app);
        TaskQueue staged = new TaskQueue(app);
        ApptimizeEngine.initializeSdk(primary, staged, app, runtime);
        DataStore store = new DataStore(new ConfigManager(primary, runtime, false), new EventUploader(runtime),
                new TargetingEntries(null), new EventRecorder(primary, runtime), new AttributeStore(primary, runtime), new FeatureFlags(),
                new SessionManager(new WakeCondition(app)), new ParticipationHistory(primary, runtime), null, null, null,
                new ExperimentsManager().getProcessedListeners(), new Lookup(Collections.<String, Object>emptyMap()),
                "1.0", "install", null, Collections.<String, Object>emptyMap(), null, primary, staged, null,
                new SyncCoordinator(new ApiRequester(new RuntimeConfig(), new Random(), new AppInfo(app), "", runtime,
                new ConnectivityChecker(app)), runtime, ApptimizeEngine.getEndpoint(new Properties())),
                app, runtime, new SdkSettingsHolder(null), true, false, false, false);
        ReportQueue queue = new ReportQueue();
        // Both reports are made before any sink is attached.
        queue.recordError(Status.FAILED, new JSONException("first"));
        queue.recordError(Status.FAILED, new JSONException("second"));
        int queued = store.B.a().size();
        queue.attachSink(store);
        queue.recordText("text");
        queue.recordText("again");
        List<JSONObject> entries = store.B.a();
        // Only two entries reach the store: the first FAILED, since the second repeats its status,
        // and the first text.
        assertEquals(queued + 2, entries.size());
        // each report's details and the entry keep one value under their emptied keys
        assertEquals("first", entries.get(queued).getJSONObject("").getString(""));
        assertEquals("text", entries.get(queued + 1).getJSONObject("").getString(""));
    }

    @Test
    public void bufferedRecordsAreFlushedAndDrainedIntoTheDatabase() throws Exception {
        TaskQueue queue = new TaskQueue(app);
        // The buffer works on the shared scheduler.
        EventBuffer buffer = EventBuffer.create(queue, runtime, ThreadPools.scheduledExecutor);
        buffer.add(new EventBuilder(null).setTag("a").setAttributes(Collections.<String, Object>singletonMap("n", 1))
                .build());
        buffer.add(new EventBuilder(null).setTag("b").build());
        // flush moves a and b out, leaving size 0.
        buffer.flush();
        assertEquals(0, buffer.size());
        buffer.add(new EventBuilder(null).setTag("c").build());
        EventWriter writer = queue.getDatabase().beginWrite();
        try {
            // drainTo writes c into the open transaction; commit makes it stick, and end runs even
            // if commit throws.
            buffer.drainTo(writer);
            writer.commit();
        } finally {
            writer.end();
        }
        buffer.stop();
        DbTransaction tx = queue.getDatabase().beginRead();
        try {
            // Three rows: a and b from flush, c from drainTo.
            assertEquals(3, tx.countRows());
            // a record's JSON keeps its attributes alone under its emptied keys
            assertEquals(1, tx.readRows().get(0).getJSONObject("").getInt("n"));
        } finally {
            tx.end();
        }
    }

    // The persisted state's file name is emptied (the path is the root directory): no earlier state is read
    @Test
    public void samplingStateComesFromTheDeviceId() {
        DeveloperModeCheck release = new DeveloperModeSource(false);
        // UUID(5, 0) gives a deferred device with state value 3, while UUID(5, 0xFFFFFFF) gives 0.
        SamplingStateManager.initialize(app, new UUID(5, 0).toString(), release);
        assertTrue(SamplingStateManager.isDeferred());
        assertEquals(3, SamplingStateManager.getStateValue());
        SamplingStateManager.initialize(app, new UUID(5, 0xFFFFFFFL).toString(), release);
        assertEquals(0, SamplingStateManager.getStateValue());
        // a developer build without the run-time check is not sampled, nor is a device without a valid id
        SamplingStateManager.initialize(app, new UUID(5, 0).toString(), new DeveloperModeSource(true));
        assertEquals(0, SamplingStateManager.getStateValue());
        SamplingStateManager.initialize(app, "", release);
        assertFalse(SamplingStateManager.isEnabled() || SamplingStateManager.isDeferred());
    }

    @Test
    public void preferencesAreEditedOffTheMainThreadAndCleared() throws Exception {
        final List<Boolean> onMain = new ArrayList<>();
        // The modifier records whether it ran on the main thread; the test expects one false.
        SdkPreferences.getInstance().edit(app, new PreferenceModifier() {
            public void modify(SharedPreferences preferences, SharedPreferences.Editor editor) {
                onMain.add(DeviceUtils.isOnMainThread());
                editor.putString("k", "v");
            }
        });
        // drain(0) before reading lets the queued edit finish.
        drain(0);
        assertEquals(Collections.singletonList(false), onMain);
        assertEquals("v", SdkPreferences.getInstance().getString(app, "k", null));
        // clear is also waited on with drain before the key is checked as gone.
        SdkPreferences.getInstance().clear(app);
        drain(0);
        assertNull(SdkPreferences.getInstance().getString(app, "k", null));
    }
}
