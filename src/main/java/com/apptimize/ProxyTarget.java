/*
 * A single callback the proxy calls; TAG labels log lines.
 */
package com.apptimize;

/**
 * What a ProxyHandler's proxy reports to when one of its watched methods is called.
 */
interface ProxyTarget {
    String TAG = ProxyTarget.class.getSimpleName();

    void onProxyInvoked();
}
