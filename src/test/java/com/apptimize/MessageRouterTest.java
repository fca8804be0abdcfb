/*
 * Integration tests for MessageRouter's live connection to a dashboard, with a local DashboardStub
 * server receiving its JSON frames. setUp builds the data store, runtime and lifecycle, then
 * points the router at the stub; each connection opens with four frames, which connect() waits for
 * after launching an activity. Tests then drive tracked events, server commands, backgrounding,
 * offline mode and a server-side close, and check that every reconnect repeats the same four
 * opening frames. The Recorder handler counts down latches when the router asks for a reload or
 * reports a stopped session.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.DashboardStub;

@RunWith(RobolectricTestRunner.class)
public class MessageRouterTest {
    /**
     * Milliseconds given to every wait on the stub or a latch, and to the stub itself when it
     * starts.
     */
    private static final long WAIT = 10000;

    private DashboardStub dashboard;
    private DataStore store;
    private MessageRouter router;
    /**
     * Counted down by Recorder, so tests can block until the router calls reload or
     * onSessionStopped.
     */
    private final CountDownLatch reloaded = new CountDownLatch(1);
    private final CountDownLatch sessionStopped = new CountDownLatch(1);

    // The store, router and lifecycle as Apptimize.setup joins them, the router pointed at the stand-in
    @Before
    public void setUp() throws Exception {
        dashboard = DashboardStub.start(WAIT);
        Context app = RuntimeEnvironment.getApplication();
        ReportQueue reporter = new ReportQueue();
        RuntimeContext runtime = new RuntimeContext(new Clock(), reporter, new ApptimizeAgent(reporter));
        TaskQueue primary = new TaskQueue(app);
        WakeCondition lifecycle = new WakeCondition(app);
        SyncCoordinator uploads = new SyncCoordinator(new ApiRequester(new RuntimeConfig(), new Random(),
                new AppInfo(app), "key", runtime, new ConnectivityChecker(app)), runtime, "");
        store = new DataStore(new ConfigManager(primary, runtime, false), new EventUploader(runtime), new TargetingEntries(null),
                new EventRecorder(primary, runtime), new AttributeStore(primary, runtime), new FeatureFlags(), new SessionManager(lifecycle),
                new ParticipationHistory(primary, runtime), null, null, null, null, new Lookup(new HashMap<String, Object>()), "1",
                "device", "user", new HashMap<String, Object>(), null, primary, new TaskQueue(app), null,
                uploads, app, runtime, new SdkSettingsHolder(null), true, false, false, false);
        // The runtime gets the store only after both exist, because the store itself is built from
        // the runtime.
        runtime.setStore(store);
        router = new MessageRouter("key", "device", "name", dashboard.url(), new ApiDuration(200), store,
                new LocalCache(ContextHelper.from(app)), runtime, false);
        router.setHandler(new Recorder());
        // Attaching to the lifecycle ties the connection to the foreground: nothing opens until an
        // activity starts.
        router.attach(lifecycle);
    }

    @After
    public void tearDown() throws Exception {
        router.stop();
        dashboard.stop(1000);
    }

    // hello, the second greeting, the declared variables and the attribute keys
    private List<JSONObject> connect() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        // Blocks until four frames arrive or WAIT elapses; the size check makes sure exactly four
        // came.
        List<JSONObject> frames = dashboard.awaitFrames(4, WAIT);
        assertEquals(4, frames.size());
        return frames;
    }

    @Test
    public void connectsWithHelloVariablesAndKeysAndSendsTrackedEvents() throws Exception {
        ApptimizeVar<Integer> var = ApptimizeVar.createInteger("level", 3);
        store.setCustomAttributes(Collections.<String, Object>singletonMap("colour", "red"));
        List<JSONObject> frames = connect();
        // The variable declared before connecting must appear in the third frame in the same JSON
        // form that a VariableEntry built from its name and value produces.
        JSONObject entry = new VariableEntry(router, var, VariableAccessor.getName(var), VariableAccessor.getValue(var));
        assertTrue(frames.get(2).toString().contains(entry.toString()));
        // The custom attribute set before connecting shows up in the fourth, attribute-keys frame.
        assertTrue(frames.get(3).toString().contains(JSONObject.quote("colour")));

        Map<String, Object> metrics = Collections.<String, Object>singletonMap("amount", 7);
        store.trackEventWithType("bought", EventData.g, metrics);
        // the emptied keys leave each object its last entry: the event frame carries its metrics only
        assertTrue(dashboard.awaitFrames(5, WAIT).get(4).toString().contains(new JSONObject(metrics).toString()));

        // a custom event waits in the RingBuffer for the dashboard's drain command, which no frame reaches now
        router.sendCustomEvent("custom");
        router.onAttributesChanged();
        frames = dashboard.awaitFrames(6, WAIT);
        assertEquals(6, frames.size());
        // onAttributesChanged resends the attribute-keys frame, so the sixth frame equals the
        // fourth and nothing from the custom event comes between them.
        assertEquals(frames.get(3).toString(), frames.get(5).toString());
    }

    @Test
    public void commandReachesHandlerAndSetExperimentsResetsTheConnection() throws Exception {
        List<JSONObject> hello = connect();
        // with the emptied names, a frame whose type reads "" takes the first command: refresh, then reload
        dashboard.send(new JSONObject().put("", ""));
        assertTrue(reloaded.await(WAIT, TimeUnit.MILLISECONDS));

        // the set-experiments command carries the experiments under the emptied key, where the type is read: its
        // type then names no command, so the router drops the connection and opens a new one; no snapshot is sent
        ExperimentsContainer preview = new ExperimentsContainer(1, Collections.<Condition>emptyList(),
                Collections.<ExperimentNode>emptyList(), Collections.<ExperimentGroup>emptyList(),
                Collections.<ConfigRule>emptyList(), new HashMap<String, Condition>());
        dashboard.send(new JSONObject().put("", preview.toJson()));
        // One close and a second open confirm the reset, and the four frames after it repeat the
        // opening ones.
        assertTrue(dashboard.awaitClosed(1, WAIT));
        assertTrue(dashboard.awaitOpened(2, WAIT));
        List<JSONObject> frames = dashboard.awaitFrames(8, WAIT);
        assertEquals(hello.toString(), frames.subList(4, 8).toString());
    }

    @Test
    public void backgroundClosesForegroundReopensAndStopCloses() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        List<JSONObject> hello = dashboard.awaitFrames(4, WAIT);
        // Backgrounding the app closes the connection; returning to the foreground opens a second
        // one that starts with the same four frames.
        activity.pause().stop();
        assertTrue(dashboard.awaitClosed(1, WAIT));
        // an event while closed is dropped, not kept
        store.trackEventWithType("bought", EventData.g, new HashMap<String, Object>());
        activity.start().resume();
        assertTrue(dashboard.awaitOpened(2, WAIT));
        List<JSONObject> frames = dashboard.awaitFrames(8, WAIT);
        assertEquals(hello.toString(), frames.subList(4, 8).toString());

        // An explicit stop closes the reopened connection, giving the stub its second close.
        router.stop();
        assertTrue(dashboard.awaitClosed(2, WAIT));
    }

    @Test
    public void offlineFramesWaitInTheRingBuffer() throws Exception {
        List<JSONObject> hello = connect();
        // Going offline closes the open connection; the eleven custom events then go to the buffer
        // rather than to any socket.
        router.setOffline(true);
        assertTrue(dashboard.awaitClosed(1, WAIT));
        for (int i = 0; i < 11; i++) {
            router.sendCustomEvent("custom " + i);
        }
        router.setOffline(false);
        assertTrue(dashboard.awaitOpened(2, WAIT));
        // the reconnect sends the greetings only: the queued frames wait for the drain command (unreachable now)
        dashboard.awaitFrames(8, WAIT);
        router.onAttributesChanged();
        List<JSONObject> frames = dashboard.awaitFrames(9, WAIT);
        assertEquals(9, frames.size());
        // Only the opening frames plus one attribute-keys frame arrive, so the ninth frame equals
        // the first connection's fourth and none of the eleven events was sent.
        assertEquals(hello.get(3).toString(), frames.get(8).toString());
    }

    @Test
    public void serverCloseEndsTheSessionAndReconnects() throws Exception {
        List<JSONObject> hello = connect();
        // The stub closing every connection from its side must make the router report a stopped
        // session to the handler and then reconnect with the same opening frames.
        dashboard.closeAll();
        assertTrue(sessionStopped.await(WAIT, TimeUnit.MILLISECONDS));
        assertTrue(dashboard.awaitOpened(2, WAIT));
        assertEquals(hello.toString(), dashboard.awaitFrames(8, WAIT).subList(4, 8).toString());
    }

    /**
     * Handler that only signals the two latches; the other messages are accepted and ignored.
     */
    private class Recorder implements ServerMessageHandler {
        @Override
        public void reload() {
            reloaded.countDown();
        }

        @Override
        public void onSessionStopped() {
            sessionStopped.countDown();
        }

        @Override
        public void handleRequest(JSONObject message) {
        }

        @Override
        public void handleUpdate(JSONObject message) {
        }

        @Override
        public void handleSync(JSONObject message) {
        }

        @Override
        public void handleNotification(JSONObject message) {
        }

        @Override
        public void handleRefresh(JSONObject message) {
        }

        @Override
        public void applySetup(JSONObject message) {
        }
    }
}
