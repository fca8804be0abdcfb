/*
 * A ClientBase that lazily creates and caches one Messenger; its three callbacks do nothing.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class MessengerClient extends ClientBase {

    private Messenger messenger = null;

    @Override
    public Messenger getMessenger() {
        if (messenger == null) {
            // new Handler() binds to the calling thread's Looper, so the first caller decides
            // where messages are handled.
            messenger = new Messenger(new Handler());
        }
        return messenger;
    }

    @Override
    public void notifyValueChanged(String message, long arg) {

    }

    @Override
    public void onRemoteMessage(Message msg) {

    }

    @Override
    public void broadcastBundle(Message msg) {

    }
}
