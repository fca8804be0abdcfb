/*
 * Lets a test start a local WebSocket server, wait until it listens, and then block until counts
 * of opened or closed connections or received JSON frames are reached. The server callbacks raise
 * these counts under the object's lock and wake the waiting calls. It sends clients nothing of its
 * own accord, only the frames a caller passes to send.
 */
package stubs;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the dashboard / preview server, the outside host the SDK's dashboard connection (ServerConnection)
 * talks to; it is not that server. A WebSocket server on 127.0.0.1 at a free port: it accepts connections, records
 * every JSON frame a client sends, in order, and sends the connected clients the frames a caller gives it.
 * The SDK reaches it through the dashboard address the app sets (ApptimizeOptions.setDashboardUrl(url())).
 */
public class DashboardStub extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);
    private final List<JSONObject> frames = new ArrayList<>();
    private int opened;
    private int closed;

    private DashboardStub() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    /** Starts a stand-in and returns once it listens. */
    public static DashboardStub start(long timeoutMs) throws InterruptedException {
        DashboardStub stub = new DashboardStub();
        stub.start();
        if (!stub.started.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            throw new IllegalStateException("dashboard stand-in did not start");
        }
        return stub;
    }

    /** The address the SDK is given. */
    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    /** The frames received so far, in order. */
    public synchronized List<JSONObject> frames() {
        return new ArrayList<>(frames);
    }

    /** Waits until at least count frames have arrived (or the time is up) and returns the frames received. */
    public synchronized List<JSONObject> awaitFrames(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (frames.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return frames();
    }

    /** Waits until count connections have opened in all; false if the time ran out first. */
    public synchronized boolean awaitOpened(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (opened < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return opened >= count;
    }

    /** Waits until count connections have closed in all; false if the time ran out first. */
    public synchronized boolean awaitClosed(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (closed < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return closed >= count;
    }

    /** Sends the frame to every open connection. */
    public void send(JSONObject frame) {
        broadcast(frame.toString());
    }

    /** Closes the open connections from the server's side. */
    public void closeAll() {
        for (WebSocket connection : getConnections()) {
            connection.close();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public synchronized void onOpen(WebSocket connection, ClientHandshake handshake) {
        opened++;
        notifyAll();
    }

    @Override
    public synchronized void onClose(WebSocket connection, int code, String reason, boolean remote) {
        closed++;
        notifyAll();
    }

    @Override
    public synchronized void onMessage(WebSocket connection, String text) {
        try {
            frames.add(new JSONObject(text));
        } catch (JSONException ex) {
            throw new IllegalArgumentException("not a JSON frame: " + text, ex);
        }
        notifyAll();
    }

    @Override
    public void onError(WebSocket connection, Exception ex) {
        ex.printStackTrace();
    }
}
