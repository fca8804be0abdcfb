/*
 * A bound service that hands out the messenger binder of the agent started in its process. A bind
 * that arrives before ApptimizeAgent.start has set the agent gets a null binder.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service whose process owns the SDK's state. The app's processes bind it to reach the hub of that process.
 */
public class ApptimizeService extends Service {
    /** The started agent of this process (set by ApptimizeAgent.start). */
    static volatile ApptimizeAgent agent;

    @Override
    public IBinder onBind(Intent intent) {
        // The volatile is read once, so the null check and the getMessenger call use the same
        // agent.
        ApptimizeAgent current = agent;
        if (current == null) {
            return null;
        }
        return current.getMessenger().getBinder();
    }
}
