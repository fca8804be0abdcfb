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
            EventUploader._access$100(outer);
            latch.await(1L, TimeUnit.SECONDS);
            EventUploader._access$200(outer).compareAndSet(latch, null);
            return;
        }
        catch (InterruptedException interruptedexception)
        {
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
