/*
 * Sends a conditional download of the experiment config and routes the answer: a new document goes
 * to a ResponseHandlerTask on the background executor, and every other outcome just ends the
 * download. A static flag shared by all instances allows one download at a time; fetch sets it and
 * only setFetching clears it.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Downloads the experiment config from the backend, sending the ETag of the stored one, and hands a new document to
 * the store (through ResponseHandlerTask). One download at a time.
 */
class ExperimentFetcher {
    static final String TAG = ExperimentFetcher.class.getSimpleName();
    /**
     * Shared by every instance; read and set under the class lock in fetch, cleared by the
     * callbacks.
     */
    private static volatile boolean fetching;

    final DataStore responseHandler;
    final RuntimeContext runtime;
    /** When set, sees each downloaded document first and may take it over. */
    ResponseOverride responseOverride;
    private final ApiRequester requester;
    private final String url;

    /**
     * @param endpoint the backend's base URL (the setup's endpoint setting)
     */
    ExperimentFetcher(ApiRequester requester, DataStore responseHandler, RuntimeContext runtime, String endpoint) {
        this.requester = requester;
        this.responseHandler = responseHandler;
        this.runtime = runtime;
        this.url = endpoint + "";
    }

    /** Starts a download unless one is under way; the answer is handled on the background pool. */
    void fetch() {
        // The class lock makes the check and the set one step, so two callers cannot both start a
        // download.
        synchronized (ExperimentFetcher.class) {
            if (fetching) {
                return;
            }
            fetching = true;
        }
        final String urlsHash = CryptoUtil.hashLists(Collections.singletonList(url));
        final ExperimentState2 stored = responseHandler.b();
        // An ETag is sent only when a stored state exists and came from the same URL hash; for
        // example after the endpoint changes the hashes differ, etag stays null and the full
        // document is requested.
        final String etag = stored != null && urlsHash.equals(stored.getUrlsHash()) ? stored.getEtag() : null;
        requester.fetchJson(url, etag, new ResponseCallback<JSONObject>() {
            @Override
            public void onOffline() {
                // Each outcome without a new document clears the flag so the next fetch can start;
                // nothing else happens on these paths.
                setFetching(false);
            }

            @Override
            public void onNotModified() {
                setFetching(false);
            }

            @Override
            public void onSuccess(JSONObject result, HttpURLConnection connection) {
                // The flag is not cleared on this path; the document is handled off the callback's
                // thread, posted through the runtime's clock onto the background executor together
                // with the URL hash.
                runtime.clock().post(ThreadPools.backgroundExecutor,
                        new ResponseHandlerTask(ExperimentFetcher.this, result, connection, urlsHash));
            }

            @Override
            public void onFailure(HttpURLConnection connection) {
                setFetching(false);
            }
        });
    }

    static void setFetching(boolean value) {
        fetching = value;
    }

    /** Sees a downloaded document before the store does. */
    interface ResponseOverride {
        void apply(JSONObject response);

        /** Whether apply took the document over, so that the store does not get it. */
        boolean isHandled();
    }
}
