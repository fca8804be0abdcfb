/*
 * Answers isOffline from the active network that the system ConnectivityManager reports.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, so that requests are not tried without one.
 */
class ConnectivityChecker {
    private final Context context;

    ConnectivityChecker(Context context) {
        // Keeps the application context when one exists, so the checker does not hold on to the
        // Context it was given, such as an Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @SuppressWarnings("deprecation")
    boolean isOffline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            // Without a ConnectivityManager the device is reported as online, so requests are
            // still attempted.
            return false;
        }
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as offline.
        return network == null || !network.isConnected();
    }
}
