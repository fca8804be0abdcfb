package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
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
import org.robolectric.shadows.ShadowLog;

import stubs.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * The Robolectric application, used for AppInfo, the connectivity checks and the task queues.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Built once per test instance, so its clock, report queue and agent are shared by the
     * requester and by every store the test builds.
     */
    private final RuntimeContext runtime = new RuntimeContext(new Clock(), new ReportQueue(),
            new ApptimizeAgent(new ReportQueue()));
    private BackendStandIn backend;
    private ApiRequester requester;

    @Before
    public void start() throws Exception {
        backend = new BackendStandIn();
        // Connectivity is read through the shadowed ConnectivityManager, which the first test
        // later clears to reach the offline path.
        requester = new ApiRequester(new RuntimeConfig(), new Random(), new AppInfo(app), "AppKey0123456789", runtime,
                new ConnectivityChecker(app));
    }

    @After
    public void stop() throws Exception {
        backend.close();
    }

    /** Which callback a request reached, and its result. */
    private static final class Outcome<T> implements ResponseCallback<T> {
        /**
         * Name of the last callback reached; it stays null if no callback ran, which makes any
         * equality check on it fail.
         */
        String how;
        /**
         * Only onSuccess sets this, so a reused Outcome keeps an earlier success's value after a
         * later failure.
         */
        T result;

        public void onOffline() {
            how = "offline";
        }

        public void onNotModified() {
            how = "not modified";
        }

        public void onSuccess(T result, HttpURLConnection connection) {
            how = "ok";
            this.result = result;
        }

        public void onFailure(HttpURLConnection connection) {
            how = "failed";
        }
    }

    /**
     * The tests read the outcome right after this returns, so fetchJson is expected to call back
     * before returning.
     */
    private Outcome<JSONObject> fetch(String etag) {
        Outcome<JSONObject> outcome = new Outcome<>();
        requester.fetchJson(backend.endpoint(), etag, outcome);
        return outcome;
    }

    /**
     * A minimal container with version 3 and no other parts; every call gives the same JSON text,
     * so two calls compare equal.
     */
    private String config() throws Exception {
        return new ExperimentsContainer(3, null, null, null, null, null).toJson().toString();
    }

    /**
     * Polls every 10 ms until the callable gives a non-null value or 10 seconds pass, then returns
     * the last value, which is null on timeout; callers map false to null so that only true ends
     * the wait.
     */
    private static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        T result;
        while ((result = value.call()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return result;
    }

    /** The store as Apptimize.setup builds it, uploading through the given coordinator. */
    private DataStore newStore(SyncCoordinator uploads) {
        // Both queues go to initializeSdk first and then to the store, in the same order as the
        // store's constructor takes them.
        TaskQueue primary = new TaskQueue(app);
        TaskQueue staged = new TaskQueue(app);
        ApptimizeEngine.initializeSdk(primary, staged, app, runtime);
        return new DataStore(new ConfigManager(primary, runtime, false), new EventUploader(runtime), new TargetingEntries(null),
                new EventRecorder(primary, runtime), new AttributeStore(primary, runtime), new FeatureFlags(),
                new SessionManager(new WakeCondition(app)), new ParticipationHistory(primary, runtime), null, null, null,
                new ArrayList<>(), new Lookup(new HashMap<>()), "1", "AppKey0123456789", null, new HashMap<>(), null,
                primary, staged, null, uploads, app, runtime, new SdkSettingsHolder(null), true, false, false, false);
    }

    @Test
    public void fetchJsonGetsTheDocumentThenNotModifiedForItsEtagAndReportsFailures() throws Exception {
        // Later GETs are answered with this document; etag() gives the tag to present for a
        // conditional fetch.
        backend.serve(config());
        Outcome<JSONObject> first = fetch(null);
        assertEquals("ok", first.how);
        assertEquals(config(), first.result.toString());
        assertEquals("not modified", fetch(backend.etag()).how);
        // with the logging flag set, a handled response is still not also reported as a failure
        ApiRequester.loggingEnabled = true;
        try {
            assertEquals("ok", fetch(null).how);
            assertEquals("not modified", fetch(backend.etag()).how);
        } finally {
            ApiRequester.loggingEnabled = false;
        }
        // A 500 answer and a closed server both end in onFailure, even when an ETag is presented.
        backend.failWith(500);
        assertEquals("failed", fetch(backend.etag()).how);
        backend.close();
        assertEquals("failed", fetch(null).how);
        // With no active network in the shadow, the request ends in onOffline instead of
        // onFailure.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("offline", fetch(null).how);
    }

    @Test
    public void sendJsonPostsAGzippedBodyThatTheServerStores() throws Exception {
        Outcome<JSONObject> outcome = new Outcome<>();
        // posted() holds the bodies as plain text, so the gzipped body must equal the JSON that
        // was sent.
        requester.sendJson(backend.endpoint(), config(), outcome);
        assertEquals(Collections.singletonList(config()), backend.posted());
        // the stand-in answers with what it stored, which the requester parses
        assertEquals(config(), outcome.result.toString());
    }

    @Test
    public void fetchStringSetReadsAnArrayOfStringsAndFailsOnAnythingElse() throws Exception {
        // Duplicates collapse: three array entries give a set of two.
        backend.serve(new JSONArray(Arrays.asList("a", "b", "a")).toString());
        Outcome<Set<String>> outcome = new Outcome<>();
        requester.fetchStringSet(backend.endpoint(), outcome);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), outcome.result);
        // A JSON object is no array, so the reused Outcome turns to failed while its result keeps
        // the earlier set.
        backend.serve(config());
        requester.fetchStringSet(backend.endpoint(), outcome);
        assertEquals("failed", outcome.how);
    }

    @Test
    public void configDownloadReachesTheStoreAndABrokenDocumentIsLogged() throws Exception {
        DataStore store = newStore(new SyncCoordinator(requester, runtime, backend.endpoint()));
        ExperimentFetcher fetcher = new ExperimentFetcher(requester, store, runtime, backend.endpoint());
        // An empty object lacks the container's required keys, so the fetcher logs a
        // MissingKeyException under its tag.
        backend.serve(new JSONObject().toString());
        fetcher.fetch();
        List<ShadowLog.LogItem> logs = await(() -> ShadowLog.getLogsForTag(ExperimentFetcher.TAG).isEmpty() ? null
                : ShadowLog.getLogsForTag(ExperimentFetcher.TAG));
        assertTrue(logs.get(0).msg.contains(MissingKeyException.class.getName()));
        assertNull(store.b());

        backend.serve(config());
        // Each poll fetches again, since a download that starts before the store applied the
        // previous answer does not go through.
        ExperimentState2 state = await(() -> {
            fetcher.fetch();
            return store.b();
        });
        // The state records a hash of the one-element endpoint list it was downloaded from.
        assertEquals(CryptoUtil.hashLists(Collections.singletonList(backend.endpoint())), state.getUrlsHash());
        // the answer's ETag is read under the emptied header name, which the JDK's connection never gives back
        assertNull(state.getEtag());
        // once the store applied it, the next download goes through
        assertTrue(await(() -> {
            fetcher.fetch();
            return store.b() != state ? true : null;
        }));
    }

    @Test
    public void uploadPostsTheQueuedResultsAndDropsThemOnlyWhenTheServerTookThem() throws Exception {
        SyncCoordinator uploads = new SyncCoordinator(requester, runtime, backend.endpoint());
        DataStore store = newStore(uploads);
        // One experiment with one variant and a bucketing config read from an empty object.
        Experiment3 variant = new Experiment3(1L, 2L, null, null, null, 0, -1, null, null, null);
        ExperimentNode experiment = new ExperimentNode(BucketingConfig.fromJson(new JSONObject(), runtime),
                Collections.singletonList(variant));
        // The Task passed to handle counts this latch down, letting the test wait until the store
        // has handled the container.
        CountDownLatch applied = new CountDownLatch(1);
        store.handle(new ExperimentsContainer(1, null, Collections.singletonList(experiment), null, null, null), "",
                null, new Task() {
                    @Override
                    public void run() {
                        applied.countDown();
                    }
                });
        // Waits up to 10 seconds, so the uploads below run after the config is in place.
        assertTrue(applied.await(10, TimeUnit.SECONDS));

        backend.failWith(500);
        store.b("");
        store.sync();
        assertTrue(store.B.d());

        backend.failWith(0);
        // Captured before the upload, so the checks below compare against these exact entry
        // objects.
        List<JSONObject> queued = store.B.a();
        uploads.b();
        // another test's delayed upload may reach a stand-in that was given the same free port, and the store's own
        // uploads may take some of the entries first: look for each of ours, and that each is dropped
        assertTrue(await(() -> queued.stream().allMatch(entry -> backend.posted().stream()
                .anyMatch(posted -> posted.contains(entry.toString()))) ? true : null));
        // Disjoint once none of the captured entries is still queued; newer entries may still be
        // there.
        assertTrue(await(() -> Collections.disjoint(store.B.a(), queued) ? true : null));
    }

    @Test
    public void whitelistDropsQueuedAndNewEventsOfOtherTypes() {
        // Of the three events, only the one of type g is expected to remain: the type a event
        // queued before and the one added after are both gone.
        EventUploader uploader = new EventUploader(runtime);
        uploader.a("", EventData.a, new HashMap<>());
        uploader.a("", EventData.g, new HashMap<>());
        uploader.a(EnumSet.of(EventData.g));
        uploader.e();
        uploader.a("", EventData.a, new HashMap<>());
        assertEquals(1, uploader.a().size());
    }
}
