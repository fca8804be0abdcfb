package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {

    private static Task task(Runnable body) {
        return new Task() {
            @Override
            public void run() {
                body.run();
            }
        };
    }

    @Test
    public void postedTasksRunInOrderOnTheWorker() throws Exception {
        List<Object> seen = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        for (int i = 0; i < 3; i++) {
            int n = i;
            TaskScheduler.post2(task(() -> seen.add(n)));
        }
        TaskScheduler.post2(task(() -> {
            seen.add(Thread.currentThread());
            done.countDown();
        }));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(0, 1, 2), seen.subList(0, 3));
        assertNotEquals(Looper.getMainLooper().getThread(), seen.get(3));
    }

    @Test
    public void runOnMainRunsOnTheMainLooperAndWaits() throws Exception {
        AtomicBoolean onMain = new AtomicBoolean();
        AtomicBoolean ranBeforeReturn = new AtomicBoolean();
        Thread caller = new Thread(() -> {
            TaskScheduler.runOnMain(task(() -> onMain.set(DeviceUtils.isOnMainThread())));
            ranBeforeReturn.set(onMain.get());
        });
        caller.start();
        while (caller.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            caller.join(10);
        }
        assertTrue(ranBeforeReturn.get());
    }

    @Test
    public void postWithTimeoutGivesUpWhileTheWorkerIsBusy() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch ran = new CountDownLatch(1);
        TaskScheduler.post2(task(() -> {
            try {
                release.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // released
            }
        }));
        long start = System.nanoTime();
        TaskScheduler.postWithTimeout(task(ran::countDown), 100);
        long waitedMs = (System.nanoTime() - start) / 1000000L;
        assertFalse(ran.getCount() == 0);
        assertTrue(waitedMs >= 100 && waitedMs < 2000);
        release.countDown();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
