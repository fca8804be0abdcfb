/*
 * Counts down the given latch while holding the uploader's lock, so the change is ordered with any
 * other code synchronized on that lock.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class LatchCountdownTask extends Task
{

    @Override
    public void run()
    {
        synchronized (EventUploader.lockOf(outer))
        {
            latch.countDown();
        }
    }

    final EventUploader outer;
    final CountDownLatch latch;

    LatchCountdownTask(EventUploader eventuploader, CountDownLatch countdownlatch)
    {
        super();
        outer = eventuploader;
        latch = countdownlatch;
    }
}
