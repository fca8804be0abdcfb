/*
 * Runs a session over the router's connection: on start it sends an opening JSON message with the
 * user token, app key and current time, then a second message, then the router's variables and
 * keys, and then starts the keep-alive pinger. On stop it undoes this state, and incoming messages
 * go to the router with its delegate.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class SessionStartCallback implements SessionListener {
    final MessageRouter router;
    /**
     * Holds every JSON key, constant value and log text used here, built once at class load;
     * onStart and onStop pick entries by fixed index.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    SessionStartCallback(MessageRouter router) {
        this.router = router;
    }

    @Override
    public void onStart() {
        JSONObject firstMessage = new JSONObject();
        // A failing put logs and returns before anything is sent, so the connection never gets a
        // partial opening message.
        try {
            firstMessage.put(strings[14], strings[12]);
            firstMessage.put(strings[13], Timestamp.now());
            firstMessage.put(strings[5], strings[4]);
            firstMessage.put(strings[10], router.userToken);
            firstMessage.put(strings[8], router.appKey);
            firstMessage.put(strings[2], new ExperimentsProvider(this));
            firstMessage.put(strings[3], new VariantIdsJson(this));
        } catch (JSONException e) {
            Log.error(MessageRouter.logTag, strings[9], e);
            return;
        }

        Log.debug(MessageRouter.logTag, strings[6] + firstMessage.toString());
        router.connection.send(firstMessage);

        JSONObject secondMessage = new JSONObject();
        try {
            secondMessage.put(strings[7], strings[11]);
        } catch (JSONException e) {
            Log.error(MessageRouter.logTag, strings[1], e);
            // Returning here leaves the opening message already sent but skips the variables and
            // the pinger.
            return;
        }
        router.connection.send(secondMessage);
        router.sendVariables();
        router.sendVariableKeys();

        // Reached only when both messages were built, so the pinger never runs after a failed
        // start.
        KeepAlivePinger.start(router.connection);
    }

    @Override
    public void onStop() {
        Log.info(MessageRouter.logTag, strings[0]);
        router.setActive(false);
        KeepAlivePinger.stop();
        // The handler is optional, and a null one is skipped.
        if (router.handler != null) {
            router.handler.onSessionStopped();
        }
    }

    @Override
    public void onMessage(JSONObject message) {
        router.handleMessage(message, router.delegate);
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask is chosen by position modulo five, so index 7 gives 7 % 5 = 2 and mask 24.
            switch (index % 5) {
                case 0:
                    mask = 59;
                    break;
                case 1:
                    mask = 111;
                    break;
                case 2:
                    mask = 24;
                    break;
                case 3:
                    mask = 91;
                    break;
                default:
                    mask = 68;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
