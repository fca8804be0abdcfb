/*
 * Groups static device helpers: castValues and countNonNull check and count values, configure
 * stores the app context, getDeviceId builds a stable install id from it, and readFile reads small
 * text files. configure must run before getDeviceId, which returns null until then and caches its
 * first result for the life of the process. Both are synchronized on the class, so every thread
 * sees the same context and cached id.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Facts about the device, and small checks on values read from it.
 */
final class DeviceInfo {
    private DeviceInfo() {
    }

    /** The same map with each value checked to be of the given type; a value of another type throws. */
    static <T> Map<String, T> castValues(Map<String, Object> values, Class<T> type) {
        Map<String, T> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            // Nulls pass the check and are kept as null entries; only a non-null value of the
            // wrong type fails.
            if (value != null && !type.isInstance(value)) {
                // The message is the offending key, e.g. castValues of {"a": 1} with String.class
                // throws ClassCastException("a"), and the partial result built so far is
                // discarded.
                throw new ClassCastException(entry.getKey());
            }
            result.put(entry.getKey(), type.cast(value));
        }
        return result;
    }

    /**
     * Counts the arguments that are not null, e.g. countNonNull(x, null, y) gives 2 and a call
     * with no arguments gives 0.
     */
    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    private static Context context;
    private static String deviceId;

    /** Keeps the app's context, from which the device id is worked out. */
    static synchronized void configure(ContextHelper helper) {
        context = helper.context;
    }

    /**
     * The id of this install of the app: the same on every start, another after a reinstall. Null until configured.
     */
    static synchronized String getDeviceId() {
        // Worked out on the first call after configure, then cached; before configure nothing is
        // cached, so a later call can still compute the id.
        if (deviceId == null && context != null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Stays 0 when the package lookup fails, so the id then rests on the Android id alone.
            long installTime = 0;
            try {
                installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                // not the case: the package is our own
            }
            // The Android id and the install time are joined as text (a null Android id becomes
            // the text null) and hashed into a name-based UUID. The same pair therefore always
            // gives the same id, while a reinstall changes firstInstallTime and so gives another.
            deviceId = UUID.nameUUIDFromBytes((androidId + installTime).getBytes(StandardCharsets.UTF_8)).toString();
        }
        return deviceId;
    }

    /** The text of the file (trimmed), or null when there is no such file or it cannot be read. */
    static String readFile(File file) {
        // isFile is false both for a missing path and for a directory, so either returns null
        // without opening anything.
        if (!file.isFile()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                // The whole file is read and decoded as UTF-8, and trim drops surrounding
                // whitespace such as a trailing newline.
                return new String(CryptoUtil.readAll(in), StandardCharsets.UTF_8).trim();
            } finally {
                // Closing in finally releases the stream even when reading fails; an IOException
                // from either read or close gives null.
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
