/*
 * Checks cross-process syncing under Robolectric, where one JVM plays every process.
 * ApptimizeAgent starts and binds ApptimizeService, whose hub (ClientMessenger) talks to Client
 * handlers over Messengers using integer message codes. Each test picks the simulated process by
 * declaring the service's process name or by setting ShadowProcess pids. It then drives the main
 * looper and the sync thread with settle before reading what a client received. The agent's cached
 * process check and the bind property are reset around every test, so each test must build its
 * agents itself through start or the constructor.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ProcessSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Keeps every Status ever passed in, in a concurrent set, so a test can ask whether a status
     * was reported from any thread; each report still goes on to ReportQueue.
     */
    static class Reports extends ReportQueue {
        final Set<Status> seen = ConcurrentHashMap.newKeySet();

        @Override
        public void record(Status status, Map<String, Object> attributes) {
            seen.add(status);
            super.record(status, attributes);
        }
    }

    /** A client of the hub in the test: keeps a copy of each message the hub sends it. */
    static class Client extends Handler {
        /**
         * Holds copies because the looper recycles the original Message once handleMessage
         * returns.
         */
        final BlockingQueue<Message> got = new LinkedBlockingQueue<>();
        final Messenger messenger = new Messenger(this);

        Client() {
            // Uses the sync thread's looper, the same one settle waits on, so replies are queued
            // in got by the time settle returns.
            super(StateHolder.getInstance().getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            got.add(Message.obtain(msg));
        }

        void send(Messenger hub, int what, int arg1) throws RemoteException {
            Message msg = Message.obtain(null, what, arg1, 0);
            // replyTo is how the hub answers this client, and those answers are what next reads.
            msg.replyTo = messenger;
            hub.send(msg);
        }

        /**
         * Does not wait: if nothing arrived after settling, poll returns null and reading what
         * fails. Messages come out in arrival order, so callers must ask for codes in the order
         * the hub sends them.
         */
        Message next(int what) throws InterruptedException {
            settle();
            Message msg = got.poll();
            assertEquals(what, msg.what);
            return msg;
        }
    }

    // The agent keeps which process it is in for good; here one JVM plays every process
    @Before
    @After
    public void forgetProcess() throws Exception {
        // The flag is static, so it is cleared through reflection to make the next agent check its
        // process again.
        Field checked = ApptimizeAgent.class.getDeclaredField("checked");
        checked.setAccessible(true);
        checked.set(null, false);
        // Running this both before and after each test keeps one test's bind setting and service
        // agent from leaking into the next.
        System.clearProperty("robolectric.bindRealServices");
        ApptimizeService.agent = null;
    }

    /** Declares the service in the given process, lets the host run it when bound, and starts an agent. */
    private ApptimizeAgent start(String serviceProcess, Reports reporter) {
        ServiceInfo info = new ServiceInfo();
        info.name = ApptimizeService.class.getName();
        info.packageName = app.getPackageName();
        // The process name decides which side the agent lands on: the current process name makes
        // it the hub's owner, and the package name puts it outside.
        info.processName = serviceProcess;
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        // With this property Robolectric really creates and binds the service when the agent
        // binds, instead of only recording the bind.
        System.setProperty("robolectric.bindRealServices", "true");
        ApptimizeAgent agent = new ApptimizeAgent(reporter);
        agent.start(app);
        return agent;
    }

    /** A synced object over the real methods of a LifecycleHook owner (found by their parameter types). */
    private SyncedObject synced(ApptimizeAgent agent, Reports reporter) {
        EventRecorder owner = new EventRecorder(new TaskQueue(app), new RuntimeContext(new Clock(), reporter, agent));
        // Methods are matched by parameter types (String, double) rather than by name, and the
        // first match is wrapped.
        for (Method method : EventRecorder.class.getDeclaredMethods()) {
            if (Arrays.equals(method.getParameterTypes(), new Class<?>[] {String.class, double.class})) {
                return new SyncedObjectBuilder(owner).addMethod("", method).build(agent);
            }
        }
        // Reached only when EventRecorder declares no (String, double) method.
        throw new AssertionError();
    }

    /** Runs the main looper and lets the sync thread work through what it was sent, round by round. */
    static void settle() throws InterruptedException {
        // Four rounds let a message hop back and forth, for example client to hub and the reply
        // back. Each round idles the main looper, then waits until a marker posted to the sync
        // looper has run, which means everything queued before it was handled.
        for (int round = 0; round < 4; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            new Handler(StateHolder.getInstance().getLooper()).post(done::countDown);
            // The five-second limit turns a stuck sync thread into a failure instead of a hang.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void ownerAgentFailsItsStorageLockAndBroadcastsASyncedCall() throws Exception {
        Reports reporter = new Reports();
        // The service runs in the process the code takes for this one ("": its system-service lookup is emptied)
        ApptimizeAgent agent = start(DeviceUtils.getCurrentProcessName(app), reporter);
        assertTrue(agent.isInSameProcess());
        // The lock file's name is emptied: it is the files folder itself, no lock is had and no task runs
        AtomicInteger ran = new AtomicInteger();
        Task task = new Task() {
            @Override
            public void run() {
                ran.incrementAndGet();
            }
        };
        // Called once from the test thread and once from another thread; neither call may block or
        // run the task.
        agent.runLocked(task);
        Thread other = new Thread(() -> agent.runLocked(task));
        other.start();
        other.join(5000);
        // join waits at most 5 s, so a thread still alive would mean runLocked blocked.
        assertFalse(other.isAlive());
        assertEquals(0, ran.get());
        assertTrue(reporter.seen.contains(Status.STORAGE_LOCK_FAILED));

        SyncedObject synced = synced(agent, reporter);
        EventRecorder owner = (EventRecorder) synced.getState();
        // record is given the owner's version as it stands after its own increment.
        owner.incrementMetric("m", 1.0);
        synced.record("", owner.getVersion(), "m", 1.0);
        settle();
        // The hub keeps the broadcast call for a client that registers later
        Client late = new Client();
        // Code 1 registers the client; the hub answers with code 4, then replays the kept call as
        // code 2.
        late.send(agent.getMessenger(), 1, 0);
        late.next(4);
        // Every bundle key is empty: the bundle keeps only the args
        assertArrayEquals(new Object[] {"m", 1.0}, (Object[]) late.next(2).getData().getSerializable(""));
    }

    @Test
    public void hubTellsARegisteredClientOfChangesAndGrantsOwnershipToOneProcess() throws Exception {
        // Sets the simulated process id the hub sees for this JVM.
        ShadowProcess.setPid(1);
        ClientMessenger hub = new ClientMessenger(new ApptimizeAgent(new Reports()), app, new Reports());
        Messenger toHub = hub.getMessenger();
        Client client = new Client();
        client.send(toHub, 1, 0);
        client.next(4);
        // A value change reaches the registered client as code 1.
        hub.notifyValueChanged("", 5L);
        client.next(1);
        // A call sent straight to the hub with no replyTo is passed on to the registered client as
        // code 2.
        toHub.send(Transport.call(3, "", "", 5L, new Object[] {"m"}));
        assertArrayEquals(new Object[] {"m"}, (Object[]) client.next(2).getData().getSerializable(""));
        // Code 4 asks for ownership and the reply is code 3, with arg1 1 for granted and 0 for
        // refused. The first asker (arg1 2) gets it, and a second asker (arg1 3) is refused while
        // it is held. After code 5 from 2, ownership passes to 3.
        client.send(toHub, 4, 2);
        assertEquals(1, client.next(3).arg1);
        client.send(toHub, 4, 3);
        assertEquals(0, client.next(3).arg1);
        client.send(toHub, 5, 2);
        client.send(toHub, 4, 3);
        assertEquals(1, client.next(3).arg1);
    }

    @Test
    public void remoteChangeWithAnotherVersionFindsNoSyncedObjectOnTheOwner() throws Exception {
        // The owner side at pid 1 builds the hub, and Robolectric hands its binder to anyone who
        // binds ApptimizeService.
        ShadowProcess.setPid(1);
        Reports ownerReports = new Reports();
        ApptimizeAgent owner = new ApptimizeAgent(ownerReports);
        LifecycleHook state = synced(owner, ownerReports).getState();
        long version = state.getVersion();
        ClientMessenger hub = new ClientMessenger(owner, app, ownerReports);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ApptimizeService.class), hub.getMessenger().getBinder());

        // From here the test acts as a second process at pid 2, whose agent is outside the service
        // process and binds to the pid-1 hub.
        ShadowProcess.setPid(2);
        Reports reporter = new Reports();
        ApptimizeAgent agent = start(app.getPackageName(), reporter);
        CountDownLatch answered = new CountDownLatch(1);
        agent.submit(new Session() {
            // Counting down proves the hub answered the session request, even though the synced
            // change is dropped.
            @Override
            public void onEnabled() {
                answered.countDown();
            }

            @Override
            public void onDisabled() {
            }
        });
        // version + 1 is not the owner's version.
        synced(agent, reporter).record("", version + 1, "m", 1.0);
        agent.startSession();
        settle();
        assertEquals(0, answered.getCount());
        // Every bundle key is empty: the forwarded bundle keeps only the args, the hub finds no synced object by key
        assertFalse(ownerReports.seen.contains(Status.REMOTE_CHANGE));
        // The owner's state keeps its version, so nothing was applied to it.
        assertEquals(version, state.getVersion());
    }

    @Test
    public void agentOutsideTheServiceProcessGetsNoHubAndItsCallsDoNotFail() throws Exception {
        Reports reporter = new Reports();
        // Declaring the service in the package's process puts this agent outside it.
        ApptimizeAgent agent = start(app.getPackageName(), reporter);
        assertFalse(agent.isInSameProcess());
        SyncedObject synced = synced(agent, reporter);
        // Each synced call, timing, session and service check below takes the outsider path and
        // must return without throwing.
        synced.setVersion(1L);
        synced.record("", 2L, "m", 1.0);
        agent.recordTime("", 2L);
        agent.startSession();
        agent.stopSession();
        agent.checkService();
        settle();
        // The service hands out the no-op client's messenger: nothing answers the registration
        assertEquals(Transport.NOT_CONNECTED, agent.getStatus());
        // Calls from the wrong process are reported instead of thrown.
        assertTrue(reporter.seen.contains(Status.WRONG_PROCESS));
    }

    @Test
    public void boundServiceHandsOutTheHubWhichAnswersTheCallsHeldBack() throws Exception {
        ApptimizeAgent agent = start(DeviceUtils.getCurrentProcessName(app), new Reports());
        CountDownLatch granted = new CountDownLatch(1);
        agent.submit(new Session() {
            @Override
            public void onEnabled() {
                granted.countDown();
            }

            @Override
            public void onDisabled() {
            }
        });
        // The session request is held back while unbound, which is why the status reads
        // NOT_CONNECTED until the service binds.
        agent.startSession();
        assertEquals(Transport.NOT_CONNECTED, agent.getStatus());
        settle();
        // setupService creates the service in this process, and its onBind returns the very binder
        // of the agent's hub. Once connected, the held-back session is answered.
        assertSame(agent.getMessenger().getBinder(), Robolectric.setupService(ApptimizeService.class).onBind(new Intent()));
        assertEquals(Transport.CONNECTED, agent.getStatus());
        assertEquals(0, granted.getCount());
    }
}
