/*
 * A one-shot thread that reads the primary clip into a shared AtomicReference. The starting thread
 * can take the value from there once this thread ends.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the clipboard on its own thread, which gets a Looper first (the clipboard service needs one).
 */
class ClipboardReader extends Thread {
    final Context context;
    final AtomicReference<ClipData> clipData;

    ClipboardReader(Context context, AtomicReference<ClipData> clipData) {
        this.context = context;
        this.clipData = clipData;
    }

    @Override
    public void run() {
        // The thread only prepares a Looper and never loops it. A SecurityException from the read
        // is logged and leaves the reference unchanged.
        Looper.prepare();
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService("");
            if (clipboard != null) {
                clipData.set(clipboard.getPrimaryClip());
            }
        } catch (SecurityException e) {
            Log.warningMessage(DeviceUtils.logTag, "");
        }
    }
}
