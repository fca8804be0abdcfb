/*
 * Joins this process to the hub through a bound service and a pair of Messengers; the hub can
 * answer through replies, whose handler runs on the shared StateHolder looper. Outgoing messages
 * are posted onto that handler, and logMessage either delivers each one or parks it in pending
 * until refreshState marks the registration acknowledged, so their order is kept. Incoming calls
 * are applied by applyMessage and onValueChanged against the agent's SyncedObject and
 * PersistenceLayer for the key. The registered flag and the pending list are shared between
 * threads and guarded by this object's monitor.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * The transport of a started agent: binds ApptimizeService, registers with the hub behind it, sends the calls to it
 * (held back until the hub has acknowledged the registration) and applies what the hub sends to this process.
 */
class ServiceTransport extends Transport implements ServiceConnection {
    private static final String TAG = ServiceTransport.class.getSimpleName();

    private final ApptimizeAgent agent;
    private final Context context;
    private final ReportQueue reporter;
    private final ConnectorHandler handler;
    /**
     * Handed to the hub as replyTo; its handler runs on the StateHolder looper, so whatever the
     * hub sends back is handled on that thread.
     */
    private final Messenger replies;
    /**
     * Messages held while not registered, in the order they were sent; only refreshState empties
     * it.
     */
    private final List<Message> pending = new ArrayList<>();
    private Messenger service;
    /**
     * Set by refreshState and cleared on disconnect; while false, logMessage parks messages
     * instead of sending them.
     */
    private boolean registered;
    Session statusListener;
    /**
     * When set, getStatus reports STOPPED whatever the registration.
     */
    volatile boolean disabled;

    ServiceTransport(ApptimizeAgent agent, Context context, ReportQueue reporter) {
        this.agent = agent;
        this.context = context;
        this.reporter = reporter;
        this.handler = new ConnectorHandler(this, StateHolder.getInstance().getLooper());
        this.replies = new Messenger(handler);
    }

    @Override
    void start() {
        // BIND_AUTO_CREATE creates the service if it is not running; everything else waits for
        // onServiceConnected.
        context.bindService(new Intent(context, ApptimizeService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        // Replaces any earlier Messenger, so after a reconnect the later messages go to the new
        // binder.
        service = new Messenger(binder);
        Bundle bundle = new Bundle();
        bundle.putInt("", Process.myPid());
        Message register = Message.obtain();
        register.what = 1;
        register.setData(bundle);
        register.replyTo = replies;
        // The registration goes straight to deliver, bypassing logMessage: registered is still
        // false here, so through logMessage it would be parked behind the very acknowledgement it
        // asks for.
        deliver(register);
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        service = null;
        // With registered cleared, later messages park again until a new connection is
        // acknowledged; messages already handed to the old binder are not resent.
        registered = false;
    }

    @Override
    void forwardCall(String key, String event, long version, Object[] args) {
        send(call(2, key, event, version, args));
    }

    @Override
    void broadcastCall(String key, String event, long version, Object[] args) {
        send(call(3, key, event, version, args));
    }

    @Override
    void submit(Session session) {
        statusListener = session;
    }

    @Override
    void startSession() {
        Message request = Message.obtain();
        request.what = 4;
        // arg1 carries this process's pid to identify the requester, and replyTo lets the hub
        // answer on replies.
        request.arg1 = Process.myPid();
        request.replyTo = replies;
        send(request);
    }

    @Override
    void stopSession() {
        Message release = Message.obtain();
        release.what = 5;
        release.arg1 = Process.myPid();
        // Unlike startSession this sets no replyTo, so no answer can come back on replies for it.
        send(release);
    }

    @Override
    synchronized int getStatus() {
        // disabled is checked first: a disabled transport reports STOPPED even while registered.
        if (disabled) {
            return STOPPED;
        }
        return registered ? CONNECTED : NOT_CONNECTED;
    }

    @Override
    void shutdown() {
        Message stop = Message.obtain();
        stop.what = 6;
        send(stop);
    }

    private void send(Message msg) {
        // Posting puts every outgoing message on the handler's one looper thread, in the order
        // send was called, whatever thread the caller is on.
        handler.post(new LogMessageTask(this, msg));
    }

    /** Sends a message to the hub, or keeps it until the hub has acknowledged the registration. */
    synchronized void logMessage(Message msg) {
        // For example, two forwardCalls made before the acknowledgement sit here and go out in
        // that order from refreshState.
        if (!registered) {
            pending.add(msg);
            return;
        }
        deliver(msg);
    }

    /** The hub has acknowledged the registration: sends what was kept. */
    synchronized void refreshState() {
        // registered is set before the flush, and both happen under the lock, so a logMessage from
        // another thread either joins pending before the flush or is delivered after it, never
        // ahead of it.
        registered = true;
        for (Message msg : pending) {
            deliver(msg);
        }
        // Cleared after the loop, so a message whose delivery failed in deliver is dropped as
        // well, not kept for another try.
        pending.clear();
    }

    /** A call the hub sent on to every process: the owner's calls are replayed elsewhere, writes on the owner. */
    void applyMessage(Message msg) {
        Bundle data = msg.getData();
        String key = data.getString("");
        String event = data.getString("");
        long version = data.getLong("");
        Object[] args = (Object[]) data.getSerializable("");
        // For one message at most one branch below runs, chosen by whether this is the owner
        // process; a key with no handler or no layer is skipped without error.
        boolean owner = agent.isInSameProcess();
        SyncedObject experiment = agent.getHandler(key);
        if (experiment != null && !owner) {
            // getLocalValue sets the replaying flag, so a record call made by the replayed method
            // is not sent back out; submit then sets this process's version to the sender's, after
            // anything record set during the replay.
            experiment.getLocalValue(event, args);
            experiment.submit(version);
        }
        PersistenceLayer layer = agent.getLayer(key);
        if (layer != null && owner) {
            layer.apply(event, args);
        }
    }

    /** The value under the key has a new version: a state that does not have it is loaded again. */
    private void onValueChanged(Message msg) {
        Bundle data = msg.getData();
        String key = data.getString("");
        long version = data.getLong("");
        SyncedObject experiment = agent.getHandler(key);
        // Only a mismatch triggers a reload: a local version 4 against a message's 5 restarts the
        // state, 5 against 5 does nothing.
        if (experiment != null && experiment.getVersion() != version) {
            experiment.getState().start();
        }
    }

    /**
     * Static bridge to the private method for callers outside this class.
     */
    static void onValueChanged(ServiceTransport transport, Message msg) {
        transport.onValueChanged(msg);
    }

    private void deliver(Message msg) {
        try {
            // A RemoteException is logged and reported as Status.ERROR, and the message is not
            // retried.
            service.send(msg);
        } catch (RemoteException e) {
            Log.error(TAG, "", e);
            reporter.recordError(Status.ERROR, e);
        }
    }
}
