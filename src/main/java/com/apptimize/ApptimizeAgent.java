/*
 * Coordinates the link to ApptimizeService: until start it holds placeholders (a no-op storage
 * lock, a MessengerClient and a TrackingListener transport). start swaps in a file-based lock, a
 * connection chosen by whether this process hosts the service, and a ServiceTransport that it
 * starts. Event, session and status calls go to the transport, message calls go to the connection,
 * and runLocked wraps work in the storage lock. Handlers and persistence layers live in
 * string-keyed maps where a later registration under the same key replaces the earlier one, and
 * errors are both logged and reported to the ReportQueue.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ApptimizeAgent {
    private static final String TAG = ApptimizeAgent.class.getSimpleName();
    public static boolean enabled;
    private ClientBase connection;
    private ReportQueue listener;
    private Transport transport;
    private boolean started = false;
    private boolean stopped = false;
    private StorageLock store;
    private Context context;
    /**
     * Static, so the process comparison made by isInSameProcess is shared by every agent in the
     * class loader and, once made after a start, is not repeated.
     */
    private static boolean sameProcess = false, checked = false;
    private Map<String, SyncedObject> handlers;
    private final Map<String, PersistenceLayer> layers = new HashMap<>();
    /**
     * Filled once by the static initializer; by their uses here, the slots hold the
     * non-Application error text, the lock file name, the wrong-process log text and the
     * lock-failure log text, in that order.
     */
    private static final String[] strings;

    static {
        String[] table = new String[4];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        int stage = -1;
        decode: while (true) {
            int current = stage;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int ready;
            if (length == 1) {
                ready = 0;
            } else {
                ready = 1;
            }
            while (true) {
                if (ready == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 43;
                                break;
                            case 1:
                                key = 25;
                                break;
                            case 2:
                                key = 84;
                                break;
                            case 3:
                                key = 101;
                                break;
                            default:
                                key = 102;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    ready = 1;
                    continue;
                }
                if (limit <= pos) {
                    String decoded = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[slot] = decoded;
                            target = table;
                            slot = 2;
                            encoded = "";
                            stage = 1;
                            continue decode;
                        case 1:
                            target[slot] = decoded;
                            target = table;
                            slot = 3;
                            encoded = "";
                            stage = 2;
                            continue decode;
                        case 2:
                            target[slot] = decoded;
                            strings = table;
                            break decode;
                        default:
                            target[slot] = decoded;
                            target = table;
                            slot = 1;
                            encoded = "";
                            stage = 0;
                            continue decode;
                    }
                }
                ready = 0;
            }
        }
    }

    /**
     * Gives every collaborator field a non-null value before start, so calls made early reach the
     * no-op lock, the MessengerClient and the TrackingListener.
     */
    public ApptimizeAgent(ReportQueue listener) {
        this.listener = listener;
        this.store = new NoOpStorageLock();
        this.handlers = new HashMap<>();
        this.transport = new TrackingListener(this);
        this.connection = new MessengerClient();
    }
    public void registerHandler(String key, SyncedObject handler) {
        handlers.put(key, handler);
    }
    /**
     * Needs the Application context and otherwise throws before changing any state; the lock file
     * is placed in the app's files directory.
     */
    public void start(Context context) {
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException(strings[0]);
        }
        this.context = context;
        store = new FileStorageLock(new File(context.getFilesDir(), strings[1]));
        // started must be true before isInSameProcess runs, because while it is false that method
        // answers true without comparing process names, which would always pick ClientMessenger.
        started = true;
        connection = isInSameProcess() ? new ClientMessenger(this, context, listener) : new MessengerClient();
        ApptimizeService.agent = this;
        transport = new ServiceTransport(this, context, listener);
        transport.start();
    }
    /**
     * Null until start; afterwards, whatever the current connection exposes.
     */
    public Messenger getMessenger() {
        if (!started) {
            return null;
        }
        return connection.getMessenger();
    }
    public boolean isStarted() {
        return started;
    }
    /**
     * Before start this answers true without caching anything; after start the service's process
     * name is compared with the current one once, and the answer is kept in the static fields for
     * all later calls.
     */
    public boolean isInSameProcess() {
        if (!started) {
            return true;
        }
        if (!checked) {
            String serviceProcessName = DeviceUtils.getServiceProcessName(context, ApptimizeService.class.getName());
            String currentProcessName = DeviceUtils.getCurrentProcessName(context);
            sameProcess = serviceProcessName.equals(currentProcessName);
            checked = true;
        }
        return sameProcess;
    }
    /**
     * Before start nothing is reported, since isInSameProcess then answers true.
     */
    public void checkService() {
        if (!isInSameProcess()) {
            Log.error(TAG, strings[2], new Exception());
            listener.recordError(Status.WRONG_PROCESS, new Exception());
        }
    }
    /**
     * If the lock can't be taken, the task does not run and the IOException is logged and reported
     * as STORAGE_LOCK_FAILED; an IOException from unlock is reported the same way after the task
     * has run. Runtime exceptions from the task propagate once the lock is released.
     */
    public void runLocked(Task runnable) {
        try {
            store.lock();
            try {
                runnable.run();
            } finally {
                store.unlock();
            }
        } catch (IOException e) {
            Log.error(TAG, strings[3], e);
            listener.recordError(Status.STORAGE_LOCK_FAILED, e);
        }
    }
    public void forwardCall(String eventName, String what, long timestamp, Object[] datarows) {
        this.transport.forwardCall(eventName, what, timestamp, datarows);
    }
    public void broadcastCall(String eventName, String what, long timestamp, Object[] datarows) {
        this.transport.broadcastCall(eventName, what, timestamp, datarows);
    }
    void forwardMessage(Message message) {
        connection.broadcastBundle(message);
    }
    public void sendMessage(Message message) {
        connection.onRemoteMessage(message);
    }
    /**
     * Times recorded before start are dropped.
     */
    public void recordTime(String name, long time) {
        if (started) {
            connection.notifyValueChanged(name, time);
        }
    }
    public void submit(Session session) {
        this.transport.submit(session);
    }
    public void startSession() {
        this.transport.startSession();
    }
    public void stopSession() {
        this.transport.stopSession();
    }
    public int getStatus() {
        return this.transport.getStatus();
    }
    SyncedObject getHandler(String awakeKey) {
        return handlers.get(awakeKey);
    }
    void registerLayer(String key, PersistenceLayer layer) {
        layers.put(key, layer);
    }
    PersistenceLayer getLayer(String key) {
        return layers.get(key);
    }
    /**
     * The stopped flag lets the transport shut down at most once, however often this is called.
     */
    public void shutdown() {
        if (!stopped) {
            stopped = true;
            transport.shutdown();
        }
    }
}
