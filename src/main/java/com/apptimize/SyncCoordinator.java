/*
 * Sends results from a single daemon thread through a scheduled DelayedRefreshTask, tracking at
 * most one waiting future in scheduled, guarded by this object. a(DataStore) sets the store, b
 * replaces any waiting upload with one due now, d schedules one only if none is waiting, and a()
 * stops everything. The long a(...) builds one JSON body and posts it through the ApiRequester,
 * reporting the accepted connection.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the results upload: the registered store (syncer) gathers what to send and calls back a(...), which posts it
 * to the backend. Uploads run one at a time on their own thread, now (b) or a while after the last change (d).
 */
class SyncCoordinator {
    static final String TAG = SyncCoordinator.class.getSimpleName();
    /** How long a change waits for others before the upload. */
    static final long DELAY_MILLIS = 10000;

    /**
     * Volatile so a store set or cleared on one thread is seen by the upload thread.
     */
    volatile DataStore syncer;
    private final ApiRequester requester;
    private final RuntimeContext runtime;
    private final String url;
    private final ScheduledExecutorService executor;
    /**
     * The latest future; null before the first schedule and after a rejected one.
     */
    private ScheduledFuture<?> scheduled;

    /**
     * @param endpoint the backend's base URL (the setup's endpoint setting)
     */
    SyncCoordinator(ApiRequester requester, RuntimeContext runtime, String endpoint) {
        this.requester = requester;
        this.runtime = runtime;
        // Built once; every post goes to this url.
        this.url = endpoint + "";
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            // Daemon, so a waiting upload does not keep the JVM running.
            thread.setDaemon(true);
            return thread;
        });
    }

    /** The store whose results are uploaded. */
    void a(DataStore store) {
        this.syncer = store;
    }

    /** Uploads now. */
    synchronized void b() {
        if (scheduled != null) {
            // cancel(false) drops a waiting run but does not interrupt one already running; the
            // single thread still runs uploads one after another.
            scheduled.cancel(false);
        }
        scheduled = schedule(0);
    }

    /** Uploads a while from now, unless an upload is already waiting. */
    synchronized void d() {
        // Coalesces changes: with changes at 0 s, 3 s and 7 s, the first schedules an upload for
        // 10 s and the other two return here, so one upload carries all three.
        if (scheduled != null && !scheduled.isDone()) {
            return;
        }
        scheduled = schedule(DELAY_MILLIS);
    }

    /** Stops: no more uploads. */
    synchronized void a() {
        syncer = null;
        if (scheduled != null) {
            scheduled.cancel(false);
        }
        // After shutdown, later b or d calls are rejected by the executor and only logged.
        executor.shutdown();
    }

    private ScheduledFuture<?> schedule(long delayMillis) {
        try {
            return executor.schedule(new DelayedRefreshTask(this, runtime), delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // Returning null lets b and d carry on, and the next d tries to schedule again since
            // nothing counts as waiting.
            Log.debug(TAG, "", e);
            return null;
        }
    }

    /**
     * Posts the results: the state of the experiments and of the user, then the queued entries.
     *
     * @return the connection of the accepted post; null when the post failed (the entries stay queued)
     */
    HttpURLConnection a(List<Experiment3> experiments, ExperimentState2 state, EventState update,
                        Map<String, Object> attributes, Map<String, Object> flags, long version,
                        List<JSONObject> entries, ConfigSnapshot snapshot) {
        final JSONObject body = new JSONObject();
        try {
            JSONArray variantIds = new JSONArray();
            for (Experiment3 experiment : experiments) {
                // Only the experiments' ids are sent.
                variantIds.put(experiment.getId());
            }
            body.put("", variantIds);
            body.put("", state.getEtag());
            body.put("", state.getData().getVersion());
            // The snapshot's experiment ids are added only when a snapshot is given.
            if (snapshot != null) {
                body.put("", new JSONArray(snapshot.getExperimentIds()));
            }
            body.put("", update.toMap());
            body.put("", JsonMaps.fromMap(attributes));
            body.put("", JsonMaps.fromMap(flags));
            body.put("", version);
            body.put("", new JSONArray(entries));
        } catch (JSONException e) {
            // A body that cannot be built is logged and nothing is sent.
            Log.error(TAG, "", e);
            return null;
        }
        // Holds a connection only if onSuccess set it before sendJson returned; offline,
        // not-modified and failure all leave it null.
        final AtomicReference<HttpURLConnection> accepted = new AtomicReference<HttpURLConnection>();
        requester.sendJson(url, body.toString(), new ResponseCallback<JSONObject>() {
            @Override
            public void onOffline() {
            }

            @Override
            public void onNotModified() {
            }

            @Override
            public void onSuccess(JSONObject result, HttpURLConnection connection) {
                accepted.set(connection);
            }

            @Override
            public void onFailure(HttpURLConnection connection) {
            }
        });
        return accepted.get();
    }
}
