/*
 * Tests SdkInitializer, the device guard. It covers whether a device may use the SDK after the
 * server lists it or after a start left its cache behind, the device id the SDK's Log puts before
 * each line once suppressed, and GuardedLifecycleListener no longer forwarding callbacks.
 * DeviceInfo is configured before each test so a device id exists, and the static current guard is
 * cleared afterwards.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkInitializerTest {
    private Context app;
    private RuntimeContext runtime;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceInfo.configure(ContextHelper.from(app));
        runtime = new RuntimeContext(new Clock(), new ReportQueue(), null);
    }

    @After
    public void tearDown() {
        SdkInitializer.current = null;
    }

    @Test
    public void deviceInTheDisabledListIsSuppressedAndLogsWithItsPrefix() throws Exception {
        SdkInitializer guard = new SdkInitializer(app, runtime, true, false);
        assertTrue(guard.canUse());
        // the server's config lists the disabled devices under its (emptied) key
        guard.applyRemoteConfig(new JSONObject().put("", new JSONArray().put(DeviceInfo.getDeviceId())));
        assertTrue(guard.isSuppressed());
        assertFalse(guard.canUse());
        // This Log is the SDK's own class, not android.util.Log; once suppressed it writes the
        // device id before the message, and ShadowLog captures the line by tag.
        Log.warn("tag", "message");
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("tag")) {
            lines.add(item.msg);
        }
        assertTrue(lines.contains(DeviceInfo.getDeviceId() + "message"));
        // the device lists share the emptied preference key: the next start reads the device back
        assertFalse(new SdkInitializer(app, runtime, true, false).canUse());
    }

    @Test
    public void cacheRoundTripAndALeftOverCacheSuppressesTheNextStart() {
        SdkInitializer guard = new SdkInitializer(app, runtime, true, false);
        // writeCache returns true when the write succeeded.
        assertTrue(guard.writeCache("{}"));
        // the emptied delimiter pattern makes each character a token: readCache gives the first one
        assertEquals("{", guard.readCache());
        guard.clearCache();
        assertNull(guard.readCache());
        // With the cache cleared, nothing is read back and a new guard may start.
        assertTrue(new SdkInitializer(app, runtime, true, false).canUse());
        // a cache left at start (the last run did not clear it) suppresses the device
        guard.writeCache("{}");
        assertFalse(new SdkInitializer(app, runtime, true, false).canUse());
    }

    @Test
    public void guardedListenerPassesCallbacksUntilSuppressed() {
        List<String> calls = new ArrayList<>();
        SdkInitializer guard = new SdkInitializer(app, runtime, true, false);
        GuardedLifecycleListener listener = new GuardedLifecycleListener(guard, new LifecycleListener() {
            @Override
            public void onAppBackground() {
                calls.add("background");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                calls.add("resumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                calls.add("paused");
            }
        });
        // Both callbacks pass before suppression. After setSuppressed(true), neither background
        // nor resumed reaches the wrapped listener, so two calls in all.
        listener.onActivityResumed(null);
        listener.onActivityPaused(null);
        guard.setSuppressed(true);
        listener.onAppBackground();
        listener.onActivityResumed(null);
        assertEquals(2, calls.size());
    }
}
