/*
 * Maps each dashboard message to a ScreenTracker action. Reload, notification and session end all
 * schedule a refresh; request and refresh send the page; sync flushes events; setup sets the event
 * queue's label. Sending the page and applying a preview are posted to the tracker's dispatcher as
 * Tasks, not run inline.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Takes the visual editor's commands from the dashboard. They arrive on the connection's thread; the view work
 * they ask for runs on the main thread.
 */
class MessageHandler implements ServerMessageHandler {
    final ScreenTracker outer;

    MessageHandler(ScreenTracker outer) {
        this.outer = outer;
    }

    // the settings were refreshed: the layouts are applied again
    @Override
    public void reload() {
        outer.scheduleRefresh();
    }

    // the dashboard asks for the page in front
    @Override
    public void handleRequest(JSONObject message) {
        // The message body is not read; any request sends the page.
        sendPage();
    }

    // a preview: its layouts are applied to the activity in front
    @Override
    public void handleUpdate(final JSONObject message) {
        // There are two hops here: the posted task runs ActivityCallbacks with the same
        // dispatcher, and its onActivity applies the captured message to the activity it is
        // handed.
        outer.dispatcher.post(new Task() {
            @Override
            public void run() {
                new ActivityCallbacks() {
                    @Override
                    public void onActivity(Activity activity) {
                        outer.applyRemoteConfig(activity, message);
                    }
                }.runWith(outer.dispatcher);
            }
        });
    }

    @Override
    public void handleSync(JSONObject message) {
        // The sync message's content is not read; any sync flushes.
        outer.flushEvents();
    }

    @Override
    public void handleNotification(JSONObject message) {
        outer.scheduleRefresh();
    }

    @Override
    public void handleRefresh(JSONObject message) {
        sendPage();
    }

    @Override
    public void applySetup(JSONObject message) throws MissingKeyException {
        // Checking has first turns an absent field into MissingKeyException for the caller,
        // instead of letting optString fall back to a default.
        if (!message.has("")) {
            throw new MissingKeyException("");
        }
        outer.eventQueue.setLabel(message.optString(""));
    }

    // the dashboard session ended: the store's layouts replace the preview
    @Override
    public void onSessionStopped() {
        outer.scheduleRefresh();
    }

    // sends the view tree and a screenshot of the activity in front
    private void sendPage() {
        outer.dispatcher.post(new Task() {
            @Override
            public void run() {
                // The page comes from processing the event queue on the dispatcher, not on the
                // connection's thread.
                outer.eventQueue.process();
            }
        });
    }
}
