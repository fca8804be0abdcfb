package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * The agent's side of the process sync: the hub in the process that hosts ApptimizeService, a no-op elsewhere.
 */
abstract class ClientBase {
    /** The messenger the app's processes send their calls to. */
    public abstract Messenger getMessenger();

    /** A call forwarded by another process, replayed on the owner. */
    public abstract void onRemoteMessage(Message msg);

    /** A call sent on to every registered process. */
    public abstract void broadcastBundle(Message msg);

    /** Tells the registered processes that the value under the key has the new version. */
    public abstract void notifyValueChanged(String key, long value);
}
