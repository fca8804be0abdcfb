/*
 * Buffers event records in memory and writes them in one transaction to the database reached
 * through the task queue. Writes happen on flush or drainTo. create also schedules a
 * PersisterFlushTask with the buffer every two seconds, and stop cancels it. Each access first
 * runs the runtime context's thread check; add, size, flush and stop synchronize on the buffer,
 * while drainTo and clear do not.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EventBuffer {
    private final List<EventRecord> events;
    private final TaskQueue provider;
    private RuntimeContext context;
    private ScheduledFuture<?> flushTask;

    private EventBuffer(TaskQueue queue, RuntimeContext context) {
        events = new LinkedList<>();
        this.provider = queue;
        this.context = context;
    }

    public static EventBuffer create(
            TaskQueue provider,
            RuntimeContext runtimeContext,
            ScheduledExecutorService scheduler)
    {
        EventBuffer buffer = new EventBuffer(provider, runtimeContext);

        // A fixed delay of 2000 ms is kept between the end of one run and the start of the next,
        // starting 2000 ms after creation; cancel(false) lets a running pass finish.
        buffer.flushTask = scheduler.scheduleWithFixedDelay(
            new PersisterFlushTask(runtimeContext, buffer),
            2000,
            2000,
            TimeUnit.MILLISECONDS
        );

        return buffer;
    }

    public synchronized void stop() {
        flushTask.cancel(false);
    }

    public synchronized void add(EventRecord eee) {
        context.getThreadChecker().checkThread();
        this.events.add(eee);
    }

    public synchronized int size() {
        context.getThreadChecker().checkThread();
        return this.events.size();
    }

    public synchronized void flush() {
        context.getThreadChecker().checkThread();
        if (!this.events.isEmpty()) {
            // Disk writes are allowed under StrictMode only for this block, and the earlier policy
            // is restored in finally even when the write throws.
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
            try {
                EventWriter writer = provider.getDatabase().beginWrite();
                try {
                    writer.write(events);
                    writer.commit();
                } finally {
                    writer.end();
                }
            } finally {
                StrictMode.setThreadPolicy(policy);
            }
            // Clearing is reached only if the write, commit and end complete without throwing, so
            // a failed write keeps the events buffered.
            this.events.clear();
        }
    }

    public void drainTo(EventWriter writer) {
        context.getThreadChecker().checkThread();
        if (!this.events.isEmpty()) {
            // The buffer is not emptied here, so a later flush writes the same events again unless
            // clear is called.
            writer.write(this.events);
        }
    }

    public void clear() {
        context.getThreadChecker().checkThread();
        this.events.clear();
    }
}
