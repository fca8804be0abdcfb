/*
 * Routes JSON messages between the app and a server connection. handleMessage reads a type field
 * from each incoming message and hands it to the settings store, the local cache, the registered
 * ServerMessageHandler or the log; types it does not match are logged and the connection is reset.
 * Outgoing events either go straight out through sendEvent, which wraps them in an envelope, or
 * wait in a small ring buffer through enqueue until a pause message drains it. The active, offline
 * and stopped flags decide whether flush opens the connection or sendPending closes it, and once
 * stopped is set nothing in this class clears it.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageRouter {
    final String appKey;
    final String userToken;
    final String clientId;
    RuntimeContext delegate;
    final ServerConnection connection;
    /**
     * May be null until setHandler is called; the handler-dependent branches of handleMessage
     * check for null first.
     */
    ServerMessageHandler handler;

    private final DataStore settings;
    private final LocalCache cache;
    /**
     * Holds events that enqueue buffers while not paused; it is built with a size of 10 and
     * emptied only by drainQueue.
     */
    private final RingBuffer<JSONObject> pendingQueue = new RingBuffer<JSONObject>(10);

    private boolean paused = false;
    /**
     * Starts true, so flush does nothing until setActive(false) is called; a connection is opened
     * only when the router is neither offline, active nor stopped.
     */
    private boolean active = true;
    private boolean offline;

    private boolean stopped = false;

    static final String logTag = MessageRouter.class.getSimpleName();
    /**
     * When set, most branches below fall through to the following checks instead of returning, the
     * send loops stop after one item, and the constructor flips Task.enabled.
     */
    public static boolean debugMode = false;

    private static final String[] strings;

    static {
        // Fills the 69-entry table that the rest of the class indexes for message keys, type names
        // and log text.
        String[] decoded = new String[69];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode("");
        }
        strings = decoded;
    }

    // XOR-decodes a stored string with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning lets equal decoded strings share one instance.
        return new String(chars).intern();
    }

    public MessageRouter(String appKey,
                  String userToken,
                  String clientId,
                  String baseApiUrl,
                  ApiDuration baseApiDuration,
                  DataStore settings,
                  LocalCache cache,
                  RuntimeContext delegate,
                  boolean offline) {
        this.appKey = appKey;
        this.userToken = userToken;
        this.clientId = clientId;
        // The callback holds this router, so session starts reported by the connection reach back
        // here.
        this.connection = new ServerConnection(baseApiUrl,
                baseApiDuration,
                new SessionStartCallback(this), delegate);
        this.settings = settings;
        this.cache = cache;

        this.delegate = delegate;
        this.offline = offline;

        // Registers a listener bound to this router, so changes in the settings store reach it.
        this.settings.addListener(new SettingsListener(this));
        if (debugMode) {
            // This is a toggle, not an assignment: two routers built while debugMode is on leave
            // Task.enabled at its starting value.
            Task.enabled = !Task.enabled;
        }
    }

    public synchronized void flush() {
        if (stopped) return;
        // Same test as flushLocked: for example, when not stopped, offline false and active false,
        // the connection is opened; any other combination returns.
        if (offline || active) return;
        connection.connect();
    }

    private synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    private synchronized boolean isPaused() {
        return this.paused;
    }

    public void attach(WakeCondition wakeCondition) {
        wakeCondition.addListener(new WakeListener(this));
    }

    public void setHandler(ServerMessageHandler handler) {
        this.handler = handler;
    }

    /**
     * Becoming active closes the connection through sendPending; becoming inactive tries to open
     * it through flushLocked, which still refuses when offline or stopped.
     */
    synchronized void setActive(boolean active) {
        this.active = active;
        if (active) {
            sendPending();
            if (!debugMode) {
                return;
            }
        }
        flushLocked();
    }

    public synchronized void setOffline(boolean offlineMode) {
        // An unchanged value returns early, so repeated calls do not disconnect or reconnect
        // again; going offline disconnects and coming back online tries to connect.
        if (this.offline == offlineMode) return;
        this.offline = offlineMode;
        if (offlineMode) {
            sendPending();
            if (!debugMode) {
                return;
            }
        }
        flushLocked();
    }

    public synchronized void stop() {
        // After this, flush and flushLocked return at once, so the connection stays closed
        // whatever setActive or setOffline do later.
        stopped = true;
        sendPending();
    }

    private void sendPending() {
        // Only closes the connection; pendingQueue is left as it is.
        connection.disconnect();
    }

    private synchronized void flushLocked() {
        if (stopped) return;
        if (offline || active) return;
        connection.connect();
    }

    public void handleMessage(JSONObject message, RuntimeContext provider) {
        // The type is compared against table entries in the order below; outside debug mode the
        // first match handles the message and returns, and an unmatched type reaches the final
        // log-and-reset at the end.
        String messageType = message.optString(strings[60]);
        if (messageType == null) {
            Log.warn(logTag, strings[34]);
            connection.reset();
            if (!debugMode) {
                return;
            }
        }

        if (messageType.equals(strings[40])) {
            // The settings store is refreshed even without a handler; reload runs only once a
            // handler is set.
            settings.refresh();
            if (handler == null) {
                return;
            }
            handler.reload();
            if (!debugMode) {
                return;
            }
        }

        if (messageType.equals(strings[35])) {
            logMessage(message);
            if (!debugMode) {
                return;
            }
        }

        if (messageType.equals(strings[57])) {
            rejectMessage(message);
            if (!debugMode) {
                return;
            }
        }

        if (messageType.equals(strings[45])) {
            refreshSettings();
            if (!debugMode) {
                return;
            }
        }

        // This type ends handling with no action, even in debug mode, so it never reaches the
        // final connection reset.
        if (messageType.equals(strings[38])) {
            return;
        }

        if (messageType.equals(strings[58])) {
            cache.clear();
            if (!debugMode) {
                return;
            }
        }

        if (messageType.equals(strings[64])) {
            if (handler == null) {
                Log.error(logTag, strings[62]);
                if (!debugMode) {
                    return;
                }
            }
            handler.handleRequest(message);
            if (!debugMode) {
                return;
            }
        }

        if (messageType.equals(strings[55])) {
            if (handler == null) {
                Log.error(logTag, strings[52]);
                if (!debugMode) {
                    return;
                }
            }
            handler.handleUpdate(message);
            if (!debugMode) {
                return;
            }
        }

        if (messageType.equals(strings[46])) {
            if (handler == null) {
                Log.error(logTag, strings[51]);
                if (!debugMode) {
                    return;
                }
            }
            handler.handleSync(message);
            if (!debugMode) {
                return;
            }
        }

        if (messageType.equals(strings[41])) {
            if (handler == null) {
                Log.error(logTag, strings[59]);
                if (!debugMode) {
                    return;
                }
            }
            handler.handleNotification(message);
            if (!debugMode) {
                return;
            }
        }

        if (messageType.equals(strings[33])) {
            if (handler == null) {
                Log.error(logTag, strings[37]);
                if (!debugMode) {
                    return;
                }
            }
            // reload runs only if applySetup returns normally; a MissingKeyException skips it.
            try {
                handler.applySetup(message);
                handler.reload();
            } catch (MissingKeyException ex) {
                // rethrow always throws, so this outer throw is never reached; it is there so the
                // compiler sees the branch end.
                throw MessageRouter.<RuntimeException>rethrow(ex);
            }
            if (!debugMode) {
                return;
            }
        }

        if (messageType.equals(strings[48])) {
            // The flag is set before draining, so events that enqueue receives from now on go
            // straight to sendEvent instead of landing in the buffer that is being emptied.
            setPaused(true);
            Session.pause();
            drainQueue();
            if (!debugMode) {
                return;
            }
        }

        if (messageType.equals(strings[61])) {
            if (handler == null) {
                Log.error(logTag, strings[44]);
                if (!debugMode) {
                    return;
                }
            }
            handler.handleRefresh(message);
            if (!debugMode) {
                return;
            }
        }

        if (messageType.equals(strings[50])) {
            try {
                // The parsed experiments are stored first, and the snapshot's ExperimentState is
                // then built from the settings store, so it reflects what was just stored.
                JSONObject experimentObject = message.getJSONObject(strings[49]);
                ExperimentsContainer experimentsContainer = ExperimentsContainer.fromJson(experimentObject, provider);
                settings.setExperiments(experimentsContainer);
                sendVariableSnapshot(experimentsContainer.getTreatments(),
                        new ExperimentState(settings.getSource(),
                                settings.getVariables(),
                                settings.getAttributes(),
                                settings.getFlags(),
                                settings.getEntries(),
                                settings.getGroups(),
                                SdkSettings.current, -1));
                // This branch returns after a successful snapshot even in debug mode; a
                // MissingKeyException also returns, while a JSONException returns only outside
                // debug mode.
                return;
            } catch (MissingKeyException ex) {
                Log.severe(logTag, strings[42], ex);
                return;
            } catch (JSONException ex) {
                Log.severe(logTag, strings[54], ex);
                if (!debugMode) {
                    return;
                }
            }
        }

        if (messageType.equals(strings[56])) {
            sendVariableKeys();
            if (!debugMode) {
                return;
            }
        }

        if (messageType.equals(strings[47])) {
            // org.json's optInt yields 0 when the key is missing or not numeric, so only an
            // explicit 8 takes the stop path; other codes are logged and the connection is reset.
            if (message.optInt(strings[53]) == 8) {
                stop();
                String runtimeName = "";
                // The runtime name is appended to the notice only when the connection reports a
                // runtime other than table entry 36.
                if (!strings[36].equals(connection.getRuntime())) {
                    runtimeName = strings[32] + connection.getRuntime();
                }
                Log.notice(logTag, strings[31] + runtimeName + strings[43]);
                if (!debugMode) {
                    return;
                }
            }

            Log.info(logTag, strings[63] + message);
            connection.reset();
            if (!debugMode) {
                return;
            }
        }

        // Any type not matched above, or any message that falls through in debug mode, ends here
        // with a log line and a connection reset.
        Log.info(logTag, strings[39] + message);
        connection.reset();
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    public void sendEvent(JSONObject event) {
        // The event is nested inside an envelope with its own type field; if building it fails,
        // the error is logged and nothing is sent.
        JSONObject msg = new JSONObject();
        try {
            msg.put(strings[26], strings[25]);
            msg.put(strings[23], event);
            connection.send(msg);
        } catch (JSONException ex) {
            Log.error(logTag, strings[24], ex);
        }
    }

    public synchronized void enqueue(JSONObject event) {
        // While paused, events bypass the buffer and go out at once; otherwise they wait in
        // pendingQueue until a pause message drains it. In debug mode a paused event is both sent
        // and buffered.
        if (isPaused()) {
            sendEvent(event);
            if (!debugMode) {
                return;
            }
        }
        pendingQueue.add(event);
    }

    private void drainQueue() {
        // Each drained event goes through sendEvent, so it is wrapped in the same envelope as a
        // direct send.
        Iterator<JSONObject> jsonMessageIterator = pendingQueue.drain().iterator();

        while (jsonMessageIterator.hasNext()) {
            JSONObject message = jsonMessageIterator.next();

            sendEvent(message);
            if (debugMode) {
                break;
            }
        }
    }

    public void logMessage(JSONObject message) {
        try {
            // A missing key makes getString throw JSONException, which is logged as an error
            // rather than passed up.
            String logString = message.getString(strings[5]);
            Log.debug(logTag, strings[6] + logString);
        } catch (JSONException e) {
            Log.error(logTag, strings[7], e);
        }
    }

    private void rejectMessage(JSONObject message) {
        // Always throws, so the message type routed here leaves handleMessage as an
        // UnsupportedOperationException.
        throw new UnsupportedOperationException(strings[4]);
    }

    private void refreshSettings() {
        settings.refresh();
    }

    public void sendTrackedEvent(String name, EventData permission, Map<String, Object> metrics) {
        try {
            JSONObject event = new JSONObject();
            // Sent at once through sendEvent rather than enqueue, so it is never held in
            // pendingQueue; the metrics map becomes a nested JSON object.
            event.put(strings[18], strings[20]);
            event.put(strings[17], name);
            event.put(strings[22], permission.getKey());
            event.put(strings[19], new JSONObject(metrics));
            sendEvent(event);
        } catch (JSONException e) {
            Log.warn(logTag, strings[21]);
        }
    }

    public void sendCustomEvent(String description) {
        try {
            JSONObject networkMessage = new JSONObject();
            networkMessage.put(strings[30], strings[29]);
            networkMessage.put(strings[28], description);
            // Goes through enqueue, so it may sit in pendingQueue until a pause message drains it.
            enqueue(networkMessage);
        } catch (JSONException e1) {
            Log.warn(logTag, strings[27]);
        }
    }

    public void sendTimestamp(long timestamp) {
        try {
            JSONObject event = new JSONObject();
            event.put(strings[11], strings[12]);
            event.put(strings[10], timestamp);
            enqueue(event);
            // Recorded only after the event is queued; if a put throws, the record step is skipped
            // and a warning is logged.
            Assertions.record(strings[9]);
        } catch (JSONException e) {
            Log.warn(logTag, strings[8]);
        }
    }

    public void sendVariableSnapshot(List<Treatment> treatments, ExperimentState experimentState) {
        try {
            JSONObject message = new JSONObject();
            message.put(strings[3], strings[2]);

            JSONArray varsArray = new JSONArray();

            // Treatments with no experiment ID are skipped: three treatments, one with a null ID,
            // give an array of two entries.
            for (Treatment treatment : treatments) {
                Long experimentID = treatment.getExperimentId();
                if (experimentID == null && !debugMode) {
                    continue;
                }
                varsArray.put(new VariableCacheEntry(this, experimentID, treatment, experimentState));
                if (debugMode) {
                    break;
                }
            }

            message.put(strings[1], varsArray);

            sendEvent(message);
        } catch (JSONException ex) {
            Log.warn(logTag, strings[0]);
        }
    }

    public void sendVariableKeys() {
        try {
            JSONObject message = new JSONObject();
            message.put(strings[14], strings[13]);

            JSONArray varKeys = new JSONArray();

            // Takes the key set of the current environment's variables from the settings store.
            for (String key : settings.getVariables(Environment.current()).keySet()) {
                varKeys.put(key);
                if (debugMode) {
                    break;
                }
            }

            message.put(strings[15], varKeys);

            // Sent through connection.send directly, without the envelope that sendEvent adds.
            connection.send(message);
        } catch (JSONException e1) {
            Log.warn(logTag, strings[16]);
        }
    }

    @SuppressWarnings("unchecked")
    public void sendVariables() {
        try {
            JSONObject message = new JSONObject();
            message.put(strings[67], strings[66]);

            JSONArray varsArray = new JSONArray();

            // Each registry value is a list of variables; the unchecked cast means a value of
            // another type fails with a ClassCastException in the loop below.
            Iterator<?> iterator = VariableRegistry.getAll().values().iterator();

            while (iterator.hasNext()) {
                for (ApptimizeVar var : (List<ApptimizeVar>) iterator.next()) {
                    // Name and value are read once per variable and stored in the entry along with
                    // the variable itself.
                    final String fieldName = VariableAccessor.getName(var);
                    final Object value = VariableAccessor.getValue(var);
                    varsArray.put(new VariableEntry(this, var, fieldName, value));
                    if (debugMode) {
                        break;
                    }
                }
                if (debugMode) {
                    break;
                }
            }

            message.put(strings[65], varsArray);

            // Like sendVariableKeys, this goes out unwrapped through the connection and is never
            // buffered.
            connection.send(message);
        } catch (JSONException e) {
            Log.warn(logTag, strings[68]);
        }
    }

    // The attributes changed: the dashboard gets their keys again (sendVariableKeys sends the attribute keys)
    public void onAttributesChanged() {
        // What goes out is the key set of the current environment's variables from the settings
        // store.
        sendVariableKeys();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic casts are erased, so the original exception object is thrown unchanged, and the
        // caller chooses T as RuntimeException so no throws clause is needed.
        throw (T) thrown;
    }
}
