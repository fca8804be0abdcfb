/*
 * Checks DeviceUtils against a fresh Robolectric application: first-run and version-change
 * detection, storing and reading back a user id, date conversion, and posting a task from a
 * background thread onto the main looper.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void firstRunUserIdAndDate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(DeviceUtils.isFirstRun(app, null));
        assertTrue(DeviceUtils.hasVersionChanged(app, null));
        // the version and the user id share the emptied preference key: the id stored last is what is read
        DeviceUtils.storeUserId(app, "user-1");
        // Waits on an empty task in ThreadPools.scheduledExecutor so that work queued there
        // earlier, such as the store, has run before the reads below.
        ThreadPools.scheduledExecutor.submit(() -> { }).get();
        assertEquals("user-1", DeviceUtils.getStoredUserId(app));
        assertEquals("user-1", DeviceUtils.loadStoredString(app, null));
        assertEquals(1234567L, DeviceUtils.toDate(1234567L).getTime());
    }

    @Test
    public void runOnMainThreadPostsToTheMainThread() throws Exception {
        AtomicBoolean onMain = new AtomicBoolean();
        Thread background = new Thread(() -> DeviceUtils.runOnMainThread(new Task() {
            @Override
            public void run() {
                onMain.set(DeviceUtils.isOnMainThread());
            }
        }));
        background.start();
        background.join();
        // Robolectric's main looper is paused, so the posted task has not run yet; idling the
        // looper runs it on the main thread and flips the flag to true.
        assertFalse(onMain.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(onMain.get());
    }
}
