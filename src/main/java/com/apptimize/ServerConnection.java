/*
 * Manages one WebSocket client at a time under the object's lock. connect() schedules an open on
 * the shared executor, and open() builds and starts the Client. The Client's callbacks come back
 * through onOpen, onMessage and onClose, and each first checks that its client is still the
 * current one. A client replaced or dropped by disconnect() therefore never reaches the listener.
 * lastClosed, stamped by disconnect() and onClose(), sets the delay before the next open.
 */
package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The persistent connection to the dashboard: JSON frames over a WebSocket at the address it is given. It tells its
 * listener when the connection opens, of each frame that arrives, and when the connection closes or fails without
 * having been asked to (a close that disconnect() asks for is quiet). A new connection opens at the earliest one
 * ApiDuration after the last one closed; opening may take as long.
 */
class ServerConnection {
    static final String TAG = ServerConnection.class.getSimpleName();

    private final String url;
    private final ApiDuration duration;
    private final SessionListener listener;
    private final RuntimeContext runtime;

    // The connection that is open or opening, or null
    private Client client;
    /**
     * The open that connect() has scheduled but that has not run yet.
     */
    private ScheduledFuture<?> pendingOpen;
    /**
     * -1 means no connection has closed yet, so the first open has no delay.
     */
    private long lastClosed = -1;

    ServerConnection(String url, ApiDuration duration, SessionListener listener, RuntimeContext runtime) {
        this.url = url;
        this.duration = duration;
        this.listener = listener;
        this.runtime = runtime;
    }

    /** Opens the connection unless it is open or opening. */
    synchronized void connect() {
        // A second connect() while a client exists or an open is scheduled does nothing.
        if (client != null || pendingOpen != null) {
            return;
        }
        if (url == null || url.length() == 0) {
            Log.debug(TAG, "");
            return;
        }
        long delay = 0;
        if (lastClosed >= 0) {
            // For example, closed at 10,000 ms with a 5,000 ms duration and now at 12,000 ms gives
            // a delay of 3,000 ms; at 16,000 ms the delay would be 0.
            delay = Math.max(0, lastClosed + duration.getMillis() - runtime.clock().now());
        }
        pendingOpen = ThreadPools.scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                open();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private synchronized void open() {
        // Cleared first, so that connect() can schedule again once this run has finished.
        pendingOpen = null;
        if (client != null) {
            return;
        }
        try {
            // The same duration is also the client's connect timeout, narrowed to int.
            client = new Client(new URI(url), (int) duration.getMillis());
            client.setDaemon(true);
            client.connect();
        } catch (URISyntaxException | IllegalArgumentException ex) {
            Log.error(TAG, "", ex);
            // A bad address leaves no client, so a later connect() schedules a new try; lastClosed
            // is not updated here.
            client = null;
        }
    }

    /** Closes the connection (or stops its opening) without telling the listener. */
    void disconnect() {
        Client closing;
        synchronized (this) {
            if (pendingOpen != null) {
                pendingOpen.cancel(false);
                pendingOpen = null;
            }
            closing = client;
            // Clearing the client before close() makes the close callback fail the identity check,
            // so the listener is not told.
            client = null;
            if (closing != null) {
                lastClosed = runtime.clock().now();
            }
        }
        if (closing != null) {
            // close() is called after the lock has been released.
            closing.close();
        }
    }

    /** Drops the connection and opens a new one. */
    void reset() {
        // If a client existed, disconnect() stamps lastClosed, so the new open waits one full
        // duration. For example, with a 5,000 ms duration the reopen comes 5,000 ms later.
        disconnect();
        connect();
    }

    synchronized boolean isConnected() {
        // A client that exists but is still opening gives false here.
        return client != null && client.isOpen();
    }

    /** Sends the message if the connection is open; otherwise it is dropped. */
    void send(JSONObject message) {
        Client current;
        synchronized (this) {
            // The reference is read under the lock and used outside it; the catch covers a client
            // that closes in between.
            current = client;
        }
        if (current == null || !current.isOpen()) {
            Log.debug(TAG, "");
            return;
        }
        try {
            current.send(message.toString());
        } catch (WebsocketNotConnectedException ex) {
            Log.debug(TAG, "", ex);
        }
    }

    /** The address of the dashboard this connection goes to. */
    String getRuntime() {
        return url;
    }

    private synchronized boolean isCurrent(Client source) {
        // Identity check that lets every callback ignore clients that are no longer current.
        return source == client;
    }

    void onOpen(Client source) {
        if (isCurrent(source)) {
            listener.onStart();
        }
    }

    void onMessage(Client source, String text) {
        if (!isCurrent(source)) {
            return;
        }
        JSONObject message;
        try {
            // Text that is not a JSON object is logged and dropped, and the listener is not
            // called.
            message = new JSONObject(text);
        } catch (JSONException ex) {
            Log.warn(TAG, "", ex);
            return;
        }
        listener.onMessage(message);
    }

    void onClose(Client source) {
        synchronized (this) {
            if (source != client) {
                return;
            }
            // Clearing the client and stamping the time lets the next connect() open a new client
            // after the delay; the listener is then told outside the lock.
            client = null;
            lastClosed = runtime.clock().now();
        }
        listener.onStop();
    }

    private class Client extends WebSocketClient {
        Client(URI uri, int timeoutMillis) {
            // Uses the RFC 6455 draft, passes no extra HTTP headers, and sets the given connect
            // timeout in milliseconds.
            super(uri, new Draft_6455(), null, timeoutMillis);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            ServerConnection.this.onOpen(this);
        }

        @Override
        public void onMessage(String text) {
            ServerConnection.this.onMessage(this, text);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            ServerConnection.this.onClose(this);
        }

        @Override
        public void onError(Exception ex) {
            // Errors are only logged here; the listener is not called from this method.
            Log.warn(TAG, "", ex);
        }
    }
}
