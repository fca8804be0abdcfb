/*
 * Builds one identifier from the package name and version name once, at construction; it is not
 * refreshed later.
 */
package com.apptimize;

import android.content.Context;

/**
 * The app as the backend sees it: its package and version, sent with every request.
 */
class AppInfo {
    final String identifier;

    AppInfo(Context context) {
        this.identifier = context.getPackageName() + "" + DeviceUtils.getVersionName(context);
    }
}
