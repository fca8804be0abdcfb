/*
 * An Android Handler bound to the given Looper. Every message is wrapped in a HandlerMessageTask
 * and run through DebugLog.execute rather than being handled inline.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the hub's messages in this process.
 */
class ConnectorHandler extends Handler {
    private static final String TAG = ConnectorHandler.class.getSimpleName();

    final ServiceTransport owner;

    ConnectorHandler(ServiceTransport owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        DebugLog.execute(TAG, new HandlerMessageTask(this, msg));
    }

    /**
     * A static bridge that lets HandlerMessageTask reach the base Handler's handleMessage, which
     * the override here would otherwise shadow.
     */
    static void handleOther(ConnectorHandler handler, Message msg) {
        handler.handleOther(msg);
    }

    private void handleOther(Message msg) {
        super.handleMessage(msg);
    }
}
