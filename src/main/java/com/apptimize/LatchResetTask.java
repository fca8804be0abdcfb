/*
 * After the uploader's pre-task hook, waits up to one second for the latch, then clears the
 * uploader's flush latch reference only if it still points at this latch.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchResetTask extends Task
{

    @Override
    public void run()
    {
        try
        {
            EventUploader.beforeTask(outer);
            latch.await(1L, TimeUnit.SECONDS);
            // compareAndSet leaves untouched any newer latch installed in the meantime. The clear
            // happens whether the wait ended by countdown or by timeout.
            EventUploader.flushLatchOf(outer).compareAndSet(latch, null);
            return;
        }
        catch (InterruptedException interruptedexception)
        {
            // Restores the interrupt status; the latch reference stays set in this case.
            Thread.currentThread().interrupt();
        }
    }

    final EventUploader outer;
    final CountDownLatch latch;

    LatchResetTask(EventUploader eventuploader, CountDownLatch countdownlatch)
    {
        super();
        outer = eventuploader;
        latch = countdownlatch;
    }
}
