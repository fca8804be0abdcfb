/*
 * Per-request outcome callbacks, typed by the parsed result.
 */
package com.apptimize;

import java.net.HttpURLConnection;

/**
 * The outcome of one ApiRequester call: exactly one of these methods is called per request.
 */
public interface ResponseCallback<T> {
    /** The device has no network connection; nothing was sent. */
    void onOffline();

    /** The server answered 304: the document is the one the ETag names. */
    void onNotModified();

    /**
     * The parsed body comes with the open connection, so the response headers can still be read.
     */
    void onSuccess(T result, HttpURLConnection connection);

    /** Any other answer, or an I/O error; the connection is null when none was opened. */
    void onFailure(HttpURLConnection connection);
}
