/*
 * Runs Apptimize.setup against a local backend serving config documents and a DashboardStub, then
 * checks SdkInitializer.current at each stage. Before each test the app is prepared and a document
 * with no device list is served. After each test the SDK is disabled and the engine state
 * forgotten, so the next setup starts fresh. setup passes the backend endpoint in the properties
 * and the dashboard URL in the options.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.BackendStandIn;
import stubs.DashboardStub;

/** The device guard as the facade's setup joins it: the start marker, the server's device list, the lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class SetupGuardTest {
    private BackendStandIn backend;
    private DashboardStub dashboard;

    @Before
    public void start() throws Exception {
        ApptimizeEngineTest.prepare(RuntimeEnvironment.getApplication());
        backend = new BackendStandIn();
        // A version 3 document with no device list, so the first download is applied.
        backend.serve(new ExperimentsContainer(3, null, null, null, null, null).toJson().toString());
        dashboard = DashboardStub.start(5000);
    }

    @After
    public void stop() throws Exception {
        Apptimize.disable();
        ApptimizeEngineTest.forget();
        dashboard.stop(1000);
        backend.close();
    }

    private ApptimizeEngine setup(ApptimizeOptions options) {
        Properties props = new Properties();
        props.setProperty("", backend.endpoint());
        options.setDashboardUrl(dashboard.url());
        return Apptimize.setup(RuntimeEnvironment.getApplication(), "AppKey0123456789", options, props);
    }

    @Test
    public void aStartThatThrowsAfterTheGuardLeavesItsMarkerAndTheNextSetupReturnsNull() throws Exception {
        // A normal setup succeeds and clears its marker, so no cache is left behind.
        assertNotNull(setup(new ApptimizeOptions()));
        assertNull(SdkInitializer.current.readCache());
        Apptimize.disable();
        ApptimizeEngineTest.forget();
        try {
            // This getDashboardUrl throws during setup, and the exception escapes setup to the
            // test.
            setup(new ApptimizeOptions() {
                @Override
                public String getDashboardUrl() {
                    throw new IllegalStateException();
                }
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        // The marker survives the failed start, so the next setup returns null.
        assertNotNull(SdkInitializer.current.readCache());
        assertNull(setup(new ApptimizeOptions()));
    }

    @Test
    public void aDocumentListingThisDeviceDisablesTheSdkAndIsNotApplied() throws Exception {
        DataStore store = setup(new ApptimizeOptions()).getStore();
        // Polls up to 500 times, sleeping 10 ms and idling the main looper each time, until b()
        // returns non-null.
        for (int i = 0; i < 500 && store.b() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // a document without this device is applied
        ExperimentState2 kept = store.b();
        assertNotNull(kept);
        // Starting an activity opens the dashboard connection.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(dashboard.awaitOpened(1, 5000));
        // the server's device list is read under the emptied key; the next download brings it
        backend.serve(new JSONObject().put("", new JSONArray().put(DeviceInfo.getDeviceId())).toString());
        // The download timer is a private static field, reached through reflection to force a
        // download now.
        Field timer = Apptimize.class.getDeclaredField("downloadTimer");
        timer.setAccessible(true);
        PeriodicTimer downloads = (PeriodicTimer) timer.get(null);
        downloads.restart();
        // The listed device is suppressed: the dashboard connection closes and the guard no longer
        // allows use.
        assertTrue(dashboard.awaitClosed(1, 10000));
        assertFalse(SdkInitializer.current.canUse());
        int requests = backend.requests().size();
        // Another forced download sends no request, and the store keeps the document applied
        // earlier.
        downloads.restart();
        Thread.sleep(500);
        assertEquals(requests, backend.requests().size());
        assertSame(kept, store.b());
    }

    @Test
    public void theLifecycleReachesItsListenersOnlyWhileTheDeviceIsNotSuppressed() throws Exception {
        setup(new ApptimizeOptions());
        // While suppressed, the activity's lifecycle does not open the dashboard connection within
        // a second.
        SdkInitializer.current.setSuppressed(true);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertFalse(dashboard.awaitOpened(1, 1000));
        SdkInitializer.current.setSuppressed(false);
        // Once unsuppressed, a pause and resume is passed on and opens the connection.
        activity.pause().resume();
        assertTrue(dashboard.awaitOpened(1, 5000));
    }
}
