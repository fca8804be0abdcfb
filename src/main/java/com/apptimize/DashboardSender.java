/*
 * Events from send are buffered under this object's monitor, and flush hands them to the router.
 * Layout passes and scrolls go through requestCapture, which schedules the single PageCaptureTask
 * on the UI dispatcher only while the router reports a connection, with at most one run pending.
 * onCaptureRun reopens scheduling. onActivity draws the window on the main thread and submits the
 * upload to the background executor; that path ends in uploadScreenshotInternal and
 * sendJsonToServerInternal. pageId is read across those threads, hence volatile.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The visual editor's link to the dashboard, through MessageRouter. It queues the events of applied changes and
 * actions; after a layout pass or a scroll of a tracked screen, while the dashboard is connected, it sends the view
 * tree of the activity in front and a screenshot of it (Base64 of a PNG). A tree that differs from the last one
 * sent goes first as the metadata of a new page id; otherwise only the screenshot goes.
 */
class DashboardSender {
    static final String TAG = DashboardSender.class.getSimpleName();

    final ScreenTracker viewTracker;
    final UiDispatcher dispatcher;
    private final MessageRouter router;
    /**
     * Guarded by this object's monitor; send fills it and flush empties it.
     */
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private final PageCaptureTask capture = new PageCaptureTask(this);
    /**
     * True from scheduling until onCaptureRun. It is guarded by the monitor, so concurrent layout
     * passes schedule the task only once.
     */
    private boolean capturePending;
    // the tree last sent, as text; main thread only
    private String lastTree;
    private volatile String label;
    /**
     * Goes up by one in onActivity each time a tree different from the last one is sent.
     */
    volatile int pageId;

    DashboardSender(ScreenTracker viewTracker, MessageRouter router, ApptimizeAgent settings, UiDispatcher dispatcher) {
        this.viewTracker = viewTracker;
        this.router = router;
        this.dispatcher = dispatcher;
    }

    /** The label of the dashboard's request, sent with the next screenshots. */
    void setLabel(String label) {
        this.label = label;
    }

    /** Queues the event of an applied change or action. */
    synchronized void send(JSONObject event) {
        events.add(event);
    }

    /** Hands the queued events to the router, which sends them or keeps them until the dashboard takes them. */
    void flush() {
        List<JSONObject> pending;
        synchronized (this) {
            // Copies and clears the queue under the lock, then hands the events over outside it,
            // so send is not blocked while the router works.
            pending = new ArrayList<JSONObject>(events);
            events.clear();
        }
        // With no router the copied events are dropped, since the queue has already been cleared.
        if (router == null) {
            return;
        }
        for (JSONObject event : pending) {
            router.enqueue(event);
        }
    }

    /** A layout pass: the events go, and the page is sent again. */
    void process() {
        flush();
        requestCapture();
    }

    /** A scroll: the page is sent again. */
    void drain() {
        requestCapture();
    }

    private void requestCapture() {
        // Nothing is scheduled while the dashboard is not connected, and such passes are not
        // remembered for later.
        if (router == null || !router.isConnected()) {
            return;
        }
        synchronized (this) {
            // Coalesces requests: three layout passes before the task runs schedule it only once.
            if (capturePending) {
                return;
            }
            capturePending = true;
        }
        dispatcher.schedule(capture);
    }

    /** The scheduled capture runs: a later layout pass or scroll may schedule the next one. */
    synchronized void onCaptureRun() {
        capturePending = false;
    }

    /** Sends the page of the activity in front; on the main thread. */
    void onActivity(Activity activity) {
        JSONArray tree = viewTracker.toJsonForActivity(activity);
        Bitmap bitmap;
        try {
            bitmap = takeScreenshot(activity);
        } catch (InitException e) {
            // The window cannot be drawn yet, so this pass sends nothing.
            Log.debug(TAG, "", e);
            return;
        }
        String text = tree.toString();
        Task upload;
        // When the tree text matches the last one sent, pageId stays and a ScreenshotTask is used.
        // Otherwise the new text is remembered, pageId goes up by one and a ScreenshotUploadTask
        // is used.
        if (text.equals(lastTree)) {
            upload = new ScreenshotTask(this, activity, bitmap, tree);
        } else {
            lastTree = text;
            pageId++;
            upload = new ScreenshotUploadTask(this, tree, activity, bitmap);
        }
        // Encoding and sending happen off the main thread.
        ThreadPools.backgroundExecutor.submit(upload);
    }

    // draws the activity's window; it cannot before the window has been laid out
    private Bitmap takeScreenshot(Activity activity) throws InitException {
        View root = activity.getWindow().getDecorView();
        // A width or height of zero means the window has not been laid out yet.
        // Bitmap.createBitmap would reject that size, so an InitException carrying the capture
        // task is thrown instead.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            throw new InitException(this, capture);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Sends the screenshot, Base64 of a PNG, with the page id, the label and the tree it shows. */
    void uploadScreenshotInternal(Activity activity, Bitmap bitmap, JSONArray tree, boolean recycle) {
        ScreenCapture screenshot = new ScreenCapture(this);
        screenshot.bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        screenshot.imageBytes = new ByteArrayOutputStream();
        try {
            // The PNG bytes are written through a Base64 stream, so imageBytes ends up holding
            // Base64 text.
            Base64OutputStream out = new Base64OutputStream(screenshot.imageBytes, 1);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // Closing flushes the last encoded bytes. ready is set only after that, so a failed
            // write leaves it false.
            out.close();
            screenshot.ready = true;
        } catch (IOException e) {
            Log.warn(TAG, "", e);
        }
        // When the caller asks, the bitmap is recycled whether or not encoding succeeded.
        if (recycle) {
            bitmap.recycle();
        }
        // A failed encoding sends nothing.
        if (!screenshot.ready) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("", activity.getClass().getName());
            json.put("", pageId);
            json.put("", label);
            json.put("", tree);
            json.put("", screenshot.scale);
            json.put("", screenshot.imageBytes.toString());
            sendJsonToServerInternal(json);
        } catch (JSONException e) {
            Log.warn(TAG, "", e);
        }
    }

    void sendJsonToServerInternal(JSONObject json) {
        // Without a router the message is dropped.
        if (router != null) {
            router.sendEvent(json);
        }
    }
}
