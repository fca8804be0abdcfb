/*
 * Tests the runtime guards: a watchdog thread that lives while an activity is in the foreground
 * and reports when the main thread stalls, a stack watcher that tells whether a method is on the
 * current call stack, and a checker that logs a warning under the CallStackChecker tag when a
 * binding's getter is reached from an unexpected method.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GuardsTest {

    /**
     * Finds the watchdog by scanning all live threads, since the test keeps no reference to the
     * LifecycleWatchdog it constructs; returns null when none is alive.
     */
    private static WatchdogThread runningWatchdog() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof WatchdogThread && thread.isAlive()) {
                return (WatchdogThread) thread;
            }
        }
        return null;
    }

    @Test
    public void watchdogRunsInTheForegroundReportsAStallAndStopsInTheBackground() throws Exception {
        CountDownLatch reported = new CountDownLatch(1);
        ReportQueue reporter = new ReportQueue() {
            @Override
            public void record(Status status, Map<String, Object> attributes) {
                if (status == Status.REPORT) {
                    reported.countDown();
                }
            }
        };
        WakeCondition lifecycle = new WakeCondition(RuntimeEnvironment.getApplication());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Constructing the watchdog on the lifecycle of the already resumed activity is enough to
        // start its thread.
        new LifecycleWatchdog(new RuntimeContext(new Clock(), reporter, null), lifecycle);
        WatchdogThread watchdog = runningWatchdog();
        assertNotNull(watchdog);
        // the main looper is not idled while the test waits: the main thread stalls
        assertTrue(reported.await(12, TimeUnit.SECONDS));
        // Pausing and stopping the activity moves the app to the background, which must end the
        // watchdog thread within the two-second join.
        activity.pause().stop();
        watchdog.join(2000);
        assertFalse(watchdog.isAlive());
    }

    /**
     * Never called, so it is never on the stack; both tests below use it as the method that is
     * absent.
     */
    public void bindingMethod() {
    }

    @Test
    public void stackWatcherTellsWhetherAMethodIsOnTheStack() throws Exception {
        StackWatcher watcher = new StackWatcher(new RuntimeContext(new Clock(), new ReportQueue(), null));
        assertTrue(watcher.isOnStack(GuardsTest.class.getMethod("stackWatcherTellsWhetherAMethodIsOnTheStack")));
        assertFalse(watcher.isOnStack(GuardsTest.class.getMethod("bindingMethod")));
    }

    @Test
    public void callStackCheckerWarnsWhenTheBindingHasAnUnexpectedCaller() throws Exception {
        Method here = GuardsTest.class.getMethod("callStackCheckerWarnsWhenTheBindingHasAnUnexpectedCaller");
        // The accessor's getter is this test method itself; checking against the same method logs
        // nothing, while checking against bindingMethod logs exactly one warning.
        BindingFactory<Object, Object, GuardsTest> binding = BindingFactory.create("", null, null, new Accessor<Object, GuardsTest>() {
            @Override
            public Class<GuardsTest> getValueType() {
                return GuardsTest.class;
            }

            @Override
            public Method getGetterMethod() {
                return here;
            }

            @Override
            public void setValue(GuardsTest view, Object value) {
            }

            @Override
            public Object getValue(GuardsTest view) {
                return null;
            }
        });
        CallStackChecker.checkStackTrace(binding, here);
        assertTrue(ShadowLog.getLogsForTag("CallStackChecker").isEmpty());
        CallStackChecker.checkStackTrace(binding, GuardsTest.class.getMethod("bindingMethod"));
        assertEquals(1, ShadowLog.getLogsForTag("CallStackChecker").size());
    }
}
