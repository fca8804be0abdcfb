/*
 * Captures the HttpURLConnection of a successful request into a reference that the caller shares
 * and reads afterward. Offline, not-modified and failure outcomes leave that reference unchanged.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the connection of a successful request for ApiRequester.request.
 */
class ConnectionCallback implements ResponseCallback<Object> {
    final ApiRequester apiRequester;
    final AtomicReference<HttpURLConnection> connection;

    ConnectionCallback(ApiRequester apiRequester, AtomicReference<HttpURLConnection> connection) {
        this.apiRequester = apiRequester;
        this.connection = connection;
    }

    @Override
    public void onOffline() {
    }

    @Override
    public void onNotModified() {
    }

    @Override
    public void onSuccess(Object result, HttpURLConnection connection) {
        // Sets the shared holder rather than a field of this object, so the code that created the
        // holder can read the connection.
        this.connection.set(connection);
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
    }
}
