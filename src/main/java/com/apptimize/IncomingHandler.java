/*
 * A Handler on the given looper that wraps each incoming message in a MessageDispatchTask and runs
 * it through DebugLog.execute. handleOther lets that task fall back to the base Handler's
 * handling.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the messages the app's processes send to the hub.
 */
class IncomingHandler extends Handler {
    private static final String TAG = IncomingHandler.class.getSimpleName();

    final ClientMessenger agent;

    IncomingHandler(ClientMessenger agent, Looper looper) {
        super(looper);
        this.agent = agent;
    }

    @Override
    public void handleMessage(Message msg) {
        DebugLog.execute(TAG, new MessageDispatchTask(this, msg));
    }

    /**
     * A static bridge that lets other classes reach the private handleOther, which calls the plain
     * Handler.handleMessage.
     */
    static void handleOther(IncomingHandler handler, Message msg) {
        handler.handleOther(msg);
    }

    private void handleOther(Message msg) {
        super.handleMessage(msg);
    }
}
