/*
 * Abstract channel between the agent and the hub. Subclasses start it, relay synced-object calls,
 * manage the session and report one of three status values. The static call helper packs a call
 * into an Android Message for either kind of relay.
 */
package com.apptimize;

import android.os.Bundle;
import android.os.Message;
import android.os.Process;

/**
 * How the agent reaches the hub of the process that owns the SDK's state.
 */
abstract class Transport {
    static final int NOT_CONNECTED = 0;
    static final int CONNECTED = 1;
    static final int STOPPED = 2;

    abstract void start();

    /** Forwards a call of the synced object under the key to the owner process. */
    abstract void forwardCall(String key, String event, long version, Object[] args);

    /** Sends a call of the synced object under the key to every registered process. */
    abstract void broadcastCall(String key, String event, long version, Object[] args);

    /** Sets the session that is told whether this process holds it. */
    abstract void submit(Session session);

    /** Asks the hub for the session. */
    abstract void startSession();

    /** Gives the session back. */
    abstract void stopSession();

    abstract int getStatus();

    /** Stops the SDK in every process. */
    abstract void shutdown();

    /** The hub message of a call: what 2 replays it on the owner, 3 sends it on to every registered process. */
    static Message call(int what, String key, String event, long version, Object[] args) {
        Bundle bundle = new Bundle();
        // The sender's process id travels with every call, alongside the key, event and version.
        bundle.putInt("", Process.myPid());
        bundle.putString("", key);
        bundle.putString("", event);
        bundle.putLong("", version);
        // The argument array goes in as one Serializable, so its elements must be serializable for
        // the bundle to cross processes.
        bundle.putSerializable("", args);
        // Message.obtain takes a message from the shared pool instead of allocating a new one.
        Message msg = Message.obtain();
        msg.what = what;
        msg.setData(bundle);
        return msg;
    }
}
