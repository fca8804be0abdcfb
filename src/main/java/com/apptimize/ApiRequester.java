/*
 * Runs HTTP requests for the app, one at a time per instance. Each public method wraps its
 * arguments in a StreamParser and hands it to performRequest together with a ResponseCallback.
 * performRequest checks connectivity, opens the connection, applies shared headers, optionally
 * posts a compressed body and reports the outcome to the callback. The parser supplies the
 * address, the etag value, the body and the response parsing. Header and log text comes from a
 * string table built once in the static initializer.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequester {
    final RuntimeConfig config;
    final Random random;
    private final AppInfo appInfo;
    final String appKey;
    private final RuntimeContext services;
    private final ConnectivityChecker connectivity;
    /**
     * Assigned at the end of the static initializer, after the string table exists.
     */
    static final String TAG;
    public static boolean loggingEnabled = false;

    public ApiRequester(RuntimeConfig config,
                        Random random,
                        AppInfo appInfo,
                        String appKey,
                        RuntimeContext services,
                        ConnectivityChecker connectivityChecker) {
        this.config = config;
        this.random = random;
        this.appInfo = appInfo;
        this.appKey = appKey;
        this.services = services;
        this.connectivity = connectivityChecker;
    }

    /**
     * converts a standard java stream to a JSON object. Returns null if string cannot be parsed
     * into a JSONObject.
     */
    JSONObject parseJson(InputStream s) throws IOException {
        // The whole stream is read before parsing, so malformed content yields null while a read
        // error still propagates as IOException.
        try {
            return new JSONObject(new String(CryptoUtil.readAll(s)));
        } catch (JSONException e) {
            Log.debug(TAG, strings[35], e);
            return null;
        }
    }

    private void applyHeaders(HttpURLConnection conn, String etag) {
        // The first header value joins the app identifier and the platform description around two
        // table entries.
        conn.setRequestProperty(strings[0], strings[6] + appInfo.identifier + strings[7]
                + AppInfoHelper.platformDescription());
        conn.setRequestProperty(strings[4], appKey);
        conn.setRequestProperty(strings[5], strings[3]);
        conn.setRequestProperty(strings[1], strings[8]);
        // With a null etag the header is left out entirely instead of being sent empty.
        if (etag != null) {
            conn.setRequestProperty(strings[2], etag);
        }
    }

    public HttpURLConnection openConnection(URL url) throws IOException {
        DeviceUtils.tagThreadForStats();
        // The cast holds only for http or https URLs; any other scheme raises ClassCastException
        // here.
        return (HttpURLConnection) url.openConnection();
    }

    private synchronized <T> void performRequest(StreamParser<T> parser, ResponseCallback<T> callback) {
        // This returns before the try block, so no connection is opened, nothing is disconnected
        // and no timing is logged.
        if (connectivity.isOffline()) {
            callback.onOffline();
            return;
        }
        long start = services.clock().now();
        Log.debug(TAG, strings[29] + parser.method + strings[27]
                + parser.name);
        HttpURLConnection conn = null;
        try {
            // parser.name is the address opened and parser.url is passed to applyHeaders as the
            // etag; a malformed address reaches onFailure with conn still null.
            conn = openConnection(new URL(parser.name));
            applyHeaders(conn, parser.url);
            // A non-null parser.host is the request body: output is enabled before
            // getOutputStream, and the body is written and closed before the status is read. An
            // empty compressed result is reported but still sent.
            if(parser.host != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty(strings[24], strings[18]);
                final DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                final byte[] bytes = CryptoUtil.compress(parser.host);
                if(bytes.length == 0) {
                    services.getReporter().recordEmpty(Status.EMPTY_REQUEST_BODY);
                }
                outputStream.write(bytes);
                outputStream.flush();
                outputStream.close();
            }
            // Sends the request if it hasn't gone out yet and blocks until the status line
            // arrives.
            final int responseCode = conn.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.info(TAG, strings[25] + parser.method);
                callback.onNotModified();
                return;
            }
            // The body is parsed before onSuccess runs, and finally disconnects conn only after
            // the callback returns.
            if (HttpURLConnection.HTTP_OK == responseCode) {
                InputStream resStream = new BufferedInputStream(conn.getInputStream());
                callback.onSuccess(parser.parse(resStream), conn);
                return;
            }
            // Any other status, for example 201 or 500, ends in onFailure with the live
            // connection.
            Log.warn(TAG, strings[28] + parser.method + strings[14] +
                    responseCode);
            callback.onFailure(conn);
        } catch (MalformedURLException e) {
            Log.error(TAG, strings[12] + parser.method + strings[10], e);
            callback.onFailure(conn);
        } catch (IOException e) {
            Log.error(TAG, strings[19] + parser.method + strings[23], e);
            callback.onFailure(conn);
        } finally {
            // conn is null only when the URL constructor or openConnection failed.
            if(conn != null) {
                conn.disconnect();
            }
            // Elapsed time is logged for every attempt past the offline check, whatever the
            // outcome.
            DebugLog.log(strings[32] + services.clock().elapsedSince(start)
                    + strings[26] + parser.method + strings[17] + parser.name);
        }
    }

    //------------------------------------Public Methods------------------------//

    /**
     * sends a request
     * @return the connection captured by the callback, or null if none was set
     */
    public synchronized HttpURLConnection request(final String verb, final String url) {
        final AtomicReference<HttpURLConnection> ret = new AtomicReference<HttpURLConnection>();
        // Locks on this are reentrant, so the nested synchronized performRequest doesn't block;
        // the callback stores the connection in ret.
        performRequest(new ConnectionRequest(this, verb, url), new ConnectionCallback(this, ret));
        return ret.get();
    }

    public synchronized void fetchStringSet(final String url, ResponseCallback<Set<String>> callback) {
        performRequest(new KeysRequest(this, url), callback);
    }

    public synchronized void fetchJson(final String url, final String etag, ResponseCallback<JSONObject> cb) {
        performRequest(new JsonResponseParser(this, url, etag), cb);
    }

    public synchronized void sendJson(final String url, final String json, ResponseCallback<JSONObject> cb) {
        performRequest(new PostJsonRequest(this, url, json), cb);
    }

    private static final String[] strings;
    static {
        String[] decrypted = new String[36];
        String[] encrypted = {
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", ""
        };
        // Each character of every entry is XORed with a key chosen by its position modulo 5; for
        // example, position 7 gives 7 % 5 = 2 and uses the third key.
        for (int destIndex = 0; destIndex < decrypted.length; destIndex++) {
            char[] encryptedString = encrypted[destIndex].toCharArray();
            int limit = encryptedString.length;
            int start = 0;
            while (start < limit) {
                int keyChar;
                switch (start % 5) {
                    case 0:
                        keyChar = 45;
                        break;
                    case 1:
                        keyChar = 12;
                        break;
                    case 2:
                        keyChar = 56;
                        break;
                    case 3:
                        keyChar = 63;
                        break;
                    default:
                        keyChar = 57;
                        break;
                }
                encryptedString[start] = (char) (encryptedString[start] ^ keyChar);
                start++;
            }
            decrypted[destIndex] = new String(encryptedString).intern();
        }
        strings = decrypted;
        TAG = ApiRequester.class.getSimpleName();
    }

}
