/*
 * Runs one repeating job on the shared scheduled executor that builds a small JSON frame and sends
 * it over the given ServerConnection every INTERVAL_MS. The static pinger field holds the only
 * live job, so at most one pinger runs at a time, whichever connection started it.
 */
package com.apptimize;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the dashboard session alive: while it runs, a frame goes to the dashboard at a fixed interval.
 */
final class KeepAlivePinger {
    static final String TAG = KeepAlivePinger.class.getSimpleName();
    static final long INTERVAL_MS = 30000;

    /**
     * Guarded by the class lock, because start and stop are both static synchronized.
     */
    private static ScheduledFuture<?> pinger;

    private KeepAlivePinger() {
    }

    static synchronized void start(final ServerConnection connection) {
        // Cancelling first keeps a second start from leaving the earlier job sending on the
        // earlier connection.
        stop();
        // With scheduleWithFixedDelay, the first frame goes out 30 s after start, and each later
        // one 30 s after the previous run ends.
        pinger = ThreadPools.scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                JSONObject ping = new JSONObject();
                try {
                    ping.put("", "");
                } catch (JSONException ex) {
                    Log.warn(TAG, "", ex);
                    // A frame that can't be built is skipped, and the job stays scheduled for the
                    // next interval.
                    return;
                }
                connection.send(ping);
            }
        }, INTERVAL_MS, INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    static synchronized void stop() {
        if (pinger != null) {
            // Passing false lets a run already in progress finish instead of interrupting it.
            pinger.cancel(false);
            pinger = null;
        }
    }
}
