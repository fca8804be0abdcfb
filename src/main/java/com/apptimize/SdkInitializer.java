/*
 * Decides at construction whether the SDK runs or is suppressed on this device, and serves that
 * decision to logging, fetching and reporting. With neither debug mode nor the cache enabled, or
 * below KitKat, the constructor marks the instance suppressed and touches no files. Otherwise it
 * finds the process name, loads two cache entries and a leftover cache file, and three checks on
 * them can record a reason in cachedValue and add the device id to a stored set. Two id sets read
 * from preferences then set inPrimaryList and suppressed, which applyRemoteConfig can later turn
 * on.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * isHandled mirrors the suppressed flag, and apply passes the response to applyRemoteConfig.
 */
public class SdkInitializer implements ExperimentFetcher.ResponseOverride {

    /**
     * Cache properties
     */
    private String processName = "";
    /**
     * Set only on the full constructor path and null after either early return; readCache,
     * writeCache and clearCache dereference it directly.
     */
    private final File cacheFile;
    private final Context appContext;
    /**
     * flushTo reports this entry and then sets it to null, so a later flush does not report it
     * again.
     */
    CacheEntry primaryEntry = null;
    CacheEntry secondaryEntry = null;
    /**
     * Non-null once one of the constructor's three registration checks has fired; it is added to
     * suppressed log lines and reported by flushTo.
     */
    private String cachedValue = null;
    private final boolean debugMode;

    /**
     * True when the device id is in the preference set named by strings[25]; canUse then returns
     * false, but suppressed is not changed by it.
     */
    private final boolean inPrimaryList;

    /**
     * Read and written under this instance's monitor, in the synchronized methods and in the block
     * in applyRemoteConfig.
     */
    private boolean suppressed = false;
    /**
     * Makes suppressed true at construction, is set again by applyRemoteConfig, and makes log use
     * the device-id prefix.
     */
    private boolean inSecondList = false;
    private static final String logTag = SdkInitializer.class.getSimpleName();

    /** The last one made: Log hands it every line first, so that lines logged while suppressed carry its prefix. */
    static volatile SdkInitializer current;

    public SdkInitializer(Context context, RuntimeContext provider, boolean enableCache, boolean debugMode) {
        // The application context is stored so that later preference reads do not keep the passed
        // context, which may be an Activity, alive.
        appContext = context.getApplicationContext();
        this.debugMode = debugMode;
        // Published before either early return, so log routing reaches this instance even when it
        // is suppressed on the first branch.
        current = this;
        if (!debugMode && !enableCache) {
            inPrimaryList = false;
            cacheFile = null;
            cachedValue = null;
            inSecondList = false;
            suppressed = true;
            return;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            inPrimaryList = false;
            cacheFile = null;
            cachedValue = null;
            inSecondList = false;
            suppressed = true;
            Apptimize.logMessage(strings[29]);
            return;
        }

        // Attempt to obtain the process name from the operating system
        if (enableCache) {
            try {
                // Any exception here, including the NullPointerException a null process list
                // causes in the loop, leaves processName as "", which selects the unsuffixed file
                // names.
                ActivityManager am = (ActivityManager) context.getSystemService(strings[28]);
                int originPID = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                    if (process.pid == originPID) {
                        processName = process.processName;
                        break;
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
        // Must run after the process-name lookup, because primaryCacheName and secondaryCacheName
        // depend on processName.
        primaryEntry = CacheFiles.loadEntry(context, provider, primaryCacheName());
        if (primaryEntry != null) {
            Log.detail(logTag, strings[33] + primaryEntry.getDate().getTime() + " " + primaryEntry.getDate() + strings[26] + primaryEntry.getValue());
        }
        secondaryEntry = CacheFiles.loadSecondaryEntry(context, provider, secondaryCacheName());
        if (secondaryEntry != null) {
            Log.detail(logTag, strings[30] + secondaryEntry.getDate().getTime() + " " + secondaryEntry.getDate());
        }

        // Disk reads are allowed on this thread only for the file read; the finally restores the
        // previous policy even if readCache throws.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(context.getCacheDir(), cacheFileName());
            cachedValue = readCache();
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
        // A leftover cache file registers the device and is then deleted, so the next start does
        // not register from the same file.
        if (cachedValue != null) {
            registerDevice();
            cacheFile.delete();
        }

        // Register the device when the primary entry's value starts with the expected marker
        if (primaryEntry != null && primaryEntry.getValue() != null && primaryEntry.getValue().length() > 0) {
            String[] begin = primaryEntry.getValue().split("");
            // This branch overwrites any cachedValue set by the file branch, so registerDevice can
            // run twice; the id set keeps one copy of the id.
            if (begin.length > 0 && begin[0].equals(strings[23])) {
                cachedValue = strings[27];
                registerDevice();
            }
        }
        // Register the device when the primary entry is less than a minute newer than the secondary one
        if (cachedValue == null && primaryEntry != null && secondaryEntry != null && (primaryEntry.getDate().getTime() < secondaryEntry.getDate().getTime() + 60000)) {
            cachedValue = strings[31];
            registerDevice();
        }

        // readStringSet returns an empty set when the key is absent or its JSON is bad, so the
        // device then counts as not listed.
        Set<String> firstList = readStringSet(strings[25]);
        inPrimaryList = firstList.contains(DeviceInfo.getDeviceId());
        Log.detail(logTag, strings[22] + inPrimaryList + strings[32] + firstList);
        Set<String> secondList = readStringSet(strings[24]);
        inSecondList = secondList.contains(DeviceInfo.getDeviceId());
        // suppressed follows only the second list; the first list affects canUse and flushTo.
        suppressed = inSecondList;
    }

    /**
     * For process "p" and device id "D", the name is strings[18] + "p" + "D"; otherwise it is
     * strings[17] + "D", so each process of the app gets its own file.
     */
    private String cacheFileName() {
        if (processName.equals("")) {
            return strings[17] + DeviceInfo.getDeviceId();
        } else {
            return strings[18] + processName + "" + DeviceInfo.getDeviceId();
        }
    }

    /**
     * Like cacheFileName, the name is suffixed with the process name when that name is known.
     */
    private String primaryCacheName() {
        if (processName.equals("")) {
            return strings[35];
        } else {
            return strings[34] + processName;
        }
    }

    private String legacyCacheName() {
        return strings[15];
    }

    private String secondaryCacheName() {
        if (processName.equals("")) {
            return strings[5];
        } else {
            return strings[4] + processName;
        }
    }

    /**
     * Synchronized so that a change made by setSuppressed or applyRemoteConfig on another thread
     * is seen here.
     */
    public synchronized boolean isSuppressed() {
        return suppressed;
    }

    public String getPrimaryPath(Context context) {
        return CacheFiles.getFile(context, primaryCacheName()).getAbsolutePath();
    }

    /**
     * BuildSwitches.useExternalDirectory picks the external directory or the CacheFiles location;
     * unlike the other names, the legacy name ignores the process.
     */
    public String getLegacyPath(Context context) {
        File f = BuildSwitches.useExternalDirectory
                ? new File(DeviceUtils.getExternalFile(), legacyCacheName())
                : CacheFiles.getFile(context, legacyCacheName());
        return f.getAbsolutePath();
    }

    /**
     * Sets whether this SDK is suppressed.
     *
     * @param suppressed true if this SDK should be suppressed
     */
    public synchronized void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    /**
     * Returns true when the line was written here with a suppression prefix, and false, writing
     * nothing, when the SDK is not suppressed. The prefix carries the device id when inSecondList
     * is set, and otherwise depends on debugMode. A non-null cachedValue adds strings[14] +
     * cachedValue before strings[13] + message.
     */
    public boolean log(ApptimizeOptions.LogLevel level, String tag, String message) {
        if (isSuppressed()) {
            String prefix;
            if (inSecondList) {
                prefix = strings[11] + DeviceInfo.getDeviceId() + strings[12];
            } else {
                prefix = debugMode ? strings[9] : strings[10];
            }
            String configVariant = cachedValue != null ? strings[14] + cachedValue + "" : "";
            String txt = prefix + configVariant + strings[13] + message;

            // A level outside these five cases prints nothing but still returns true.
            switch (level) {
                case VERBOSE:
                    android.util.Log.v(tag, txt);
                    break;
                case DEBUG:
                    android.util.Log.d(tag, txt);
                    break;
                case INFO:
                    android.util.Log.i(tag, txt);
                    break;
                case WARN:
                    android.util.Log.w(tag, txt);
                    break;
                case ERROR:
                    android.util.Log.e(tag, txt);
                    break;
            }
            return true;
        }

        // not suppressed
        return false;
    }

    /**
     * Save a value to the cache file.
     *
     * @param jsonString serialized data to store in the cache
     * @return whether the write succeeded
     */
    public synchronized boolean writeCache(String jsonString) {
        // FileOutputStream replaces the file's contents, and getBytes uses the platform default
        // charset.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(cacheFile);
                byte[] data = jsonString.getBytes();
                fos.write(data, 0, data.length);
                fos.flush();
                return true;
            } catch (IOException e) {
                // Any write failure returns false.
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        // A close failure returns false even after a successful write, because a
                        // return in finally replaces the pending true.
                        return false;
                    }
                }
            }
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }

    /**
     * Clear any currently saved cache.
     */
    public synchronized void clearCache() {
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // The result of delete is ignored, so a missing file is not an error.
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }

    /**
     * Returns whether the SDK should do work.
     *
     * @return true if work should be done, false if the device is suppressed
     */
    public synchronized boolean canUse() {
        // Both conditions must be false: a device that is listed but not suppressed still gets
        // false.
        return !inPrimaryList && !suppressed;
    }

    /**
     * Reads the file's first token, using strings[8] as the delimiter. It returns null when the
     * file is absent or any exception occurs, including the NoSuchElementException that next()
     * throws on an empty file.
     */
    public String readCache() {
        if (!cacheFile.exists())
            return null;
        Scanner scanner = null;
        try {
            scanner = new Scanner(cacheFile);
            return scanner.useDelimiter(strings[8]).next();
        } catch (Exception e) {
            Log.detail(logTag, strings[6] + e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return null;
    }

    /**
     * The preference value is a JSON array string. A parse failure is logged and yields the set
     * built so far, which is empty when the constructor itself throws.
     */
    private synchronized Set<String> readStringSet(String name) {
        Set<String> set = new HashSet<>();
        String jsonStr = SdkPreferences.getInstance().getString(appContext, name, null);
        if (jsonStr != null) {
            try {
                JSONArray jsonLog = new JSONArray(jsonStr);
                for (int i = 0; i < jsonLog.length(); ++i) {
                    set.add(jsonLog.getString(i));
                }
            } catch (JSONException e) {
                Log.logException(logTag, strings[16], e);
            }
        }

        return set;
    }

    private synchronized void writeString(String key, String value) {
        SdkPreferences.getInstance().putString(appContext, key, value);
    }

    /**
     * optJSONArray returns null for a missing or non-array key, giving an empty set. An entry that
     * fails getString is logged and skipped, while the rest are kept.
     */
    private static Set<String> parseStringSet(JSONObject json, String name) {
        Set<String> set = new HashSet<>();
        JSONArray deviceIds = json.optJSONArray(name);
        if (deviceIds != null) {
            for (int idx = 0; idx < deviceIds.length(); ++idx) {
                try {
                    set.add(deviceIds.getString(idx));
                } catch (JSONException e) {
                    Log.logException(logTag, strings[39], e);
                }
            }
        }
        return set;
    }

    /**
     * cachedValue must be set before the call, because it is logged; the constructor sets it
     * before each of its three calls.
     */
    private void registerDevice() {
        String devId = DeviceInfo.getDeviceId();
        Log.notice(logTag, strings[0] + cachedValue);
        Set<String> devSet = readStringSet(strings[1]);
        devSet.add(devId);
        // The set is read under strings[1] and written under strings[2].
        writeString(strings[2], new JSONArray(devSet).toString());
    }

    /**
     * Apply the device lists of the remote configuration.
     *
     * @param json serialized config data
     */
    public void applyRemoteConfig(JSONObject json) {
        // The disabled list is parsed first, so the finally can still suppress the device if
        // storing the other list throws.
        Set<String> disabledDevices = parseStringSet(json, strings[19]);
        boolean wasSuppressed = false;

        try {
            Set<String> notDisabledDevices = parseStringSet(json, strings[20]);
            writeString(strings[21], new JSONArray(notDisabledDevices).toString());
        } finally {
            if (disabledDevices.contains(DeviceInfo.getDeviceId())) {
                // Reading the old flag and setting the new ones under one lock makes only the
                // first suppressing call see false and fire onDeviceSuppressed. Nothing here ever
                // clears the flags.
                synchronized (this) {
                    wasSuppressed = suppressed;
                    suppressed = true;
                    inSecondList = true;
                }
                if (!wasSuppressed) {
                    Apptimize.onDeviceSuppressed();
                }
            }
        }
    }

    /** The downloaded config document's device lists; a document that suppresses this device is not applied. */
    @Override
    public void apply(JSONObject response) {
        applyRemoteConfig(response);
    }

    @Override
    public boolean isHandled() {
        // Once a remote document suppresses the device, every later isHandled call returns true.
        return isSuppressed();
    }

    /**
     * Report order: the primary entry first, at most once, with its value header only when that
     * value is non-empty. Then, on every call, SUPPRESSED is recorded with cachedValue if it is
     * non-empty, or as an empty record if only inPrimaryList is set. After an early constructor
     * return, nothing is recorded.
     */
    public void flushTo(RuntimeContext configProvider) {
        if (primaryEntry != null) {
            Map<String, Object> headers = new HashMap<String, Object>();
            if (primaryEntry.getValue() != null && primaryEntry.getValue().length() > 0) {
                headers.put(strings[40], primaryEntry.getValue());
            }
            configProvider.getReporter().record(Status.CACHE_ENTRY, headers);
            primaryEntry = null;
        }

        if (cachedValue != null && cachedValue.length() != 0) {
            Map<String, Object> headers = new HashMap<>();
            headers.put(strings[41], cachedValue);
            configProvider.getReporter().record(Status.SUPPRESSED, headers);
        } else if (inPrimaryList) {
            configProvider.getReporter().recordEmpty(Status.SUPPRESSED);
        }
    }

    /**
     * Static and independent of any instance. listFiles returns null for a missing directory,
     * which skips the loop.
     */
    static public void cleanOldFiles(Context context, RuntimeContext configProvider) {
        File dir = CacheFiles.getDirectory(context);
        File[] list = dir.listFiles();
        if (list != null && list.length > 0) {
            for (File file : list) {
                // A file matching any of the three prefixes is passed by name to loadEntry, the
                // same loader the constructor uses.
                if (file.getName().startsWith(strings[37])
                        || file.getName().startsWith(strings[36])
                        || file.getName().startsWith(strings[38])) {
                    // Called for its side effect; the result is unused.
                    CacheFiles.loadEntry(context, configProvider, file.getName());
                }
            }
        }
    }
    /* Encoded string table, decoded at class load */
    private static final String[] strings;

    static {
        // Fills all 42 entries of the string table once, at class load, before any constructor or
        // static method can read it.
        String[] key = new String[42];
        String[] buf = key;
        int str = 0;
        String src = "";
        // Starting at -1 sends the first pass to the default case, which stores index 0.
        int k = -1;
        decode:
        while (true) {
            // The current step is kept in shift because the switch below overwrites k.
            int shift = k;
            char[] arr = src.toCharArray();
            int off = 0;
            int mask;

            while (off < arr.length) {
                // The mask cycles on the character's position modulo 5: for example, position 7
                // gives 7 % 5 = 2, so mask 87 is used.
                switch (off % 5) {
                    case 0:
                        mask = 64;
                        break;
                    case 1:
                        mask = 7;
                        break;
                    case 2:
                        mask = 87;
                        break;
                    case 3:
                        mask = 34;
                        break;
                    default:
                        mask = 58;
                }
                // XOR with the same mask is its own inverse, so each character is restored by a
                // single pass.
                arr[off] = (char) (arr[off] ^ mask);
                off++;
            }
            // The result is interned, so equal decoded strings share one instance.
            String dst = new String(arr).intern();
            // Case n stores its result at index n + 1 and sets k to n + 1 for the next pass.
            switch (shift) {
                case 0:
                    buf[str] = dst;
                    buf = key;
                    str = 2;
                    src = "";
                    k = 1;
                    break;
                case 1:
                    buf[str] = dst;
                    buf = key;
                    str = 3;
                    src = "";
                    k = 2;
                    break;
                case 2:
                    buf[str] = dst;
                    buf = key;
                    str = 4;
                    src = "";
                    k = 3;
                    break;
                case 3:
                    buf[str] = dst;
                    buf = key;
                    str = 5;
                    src = "";
                    k = 4;
                    break;
                case 4:
                    buf[str] = dst;
                    buf = key;
                    str = 6;
                    src = "";
                    k = 5;
                    break;
                case 5:
                    buf[str] = dst;
                    buf = key;
                    str = 7;
                    src = "";
                    k = 6;
                    break;
                case 6:
                    buf[str] = dst;
                    buf = key;
                    str = 8;
                    src = "";
                    k = 7;
                    break;
                case 7:
                    buf[str] = dst;
                    buf = key;
                    str = 9;
                    src = "";
                    k = 8;
                    break;
                case 8:
                    buf[str] = dst;
                    buf = key;
                    str = 10;
                    src = "";
                    k = 9;
                    break;
                case 9:
                    buf[str] = dst;
                    buf = key;
                    str = 11;
                    src = "";
                    k = 10;
                    break;
                case 10:
                    buf[str] = dst;
                    buf = key;
                    str = 12;
                    src = "";
                    k = 11;
                    break;
                case 11:
                    buf[str] = dst;
                    buf = key;
                    str = 13;
                    src = "";
                    k = 12;
                    break;
                case 12:
                    buf[str] = dst;
                    buf = key;
                    str = 14;
                    src = "";
                    k = 13;
                    break;
                case 13:
                    buf[str] = dst;
                    buf = key;
                    str = 15;
                    src = "";
                    k = 14;
                    break;
                case 14:
                    buf[str] = dst;
                    buf = key;
                    str = 16;
                    src = "";
                    k = 15;
                    break;
                case 15:
                    buf[str] = dst;
                    buf = key;
                    str = 17;
                    src = "";
                    k = 16;
                    break;
                case 16:
                    buf[str] = dst;
                    buf = key;
                    str = 18;
                    src = "";
                    k = 17;
                    break;
                case 17:
                    buf[str] = dst;
                    buf = key;
                    str = 19;
                    src = "";
                    k = 18;
                    break;
                case 18:
                    buf[str] = dst;
                    buf = key;
                    str = 20;
                    src = "";
                    k = 19;
                    break;
                case 19:
                    buf[str] = dst;
                    buf = key;
                    str = 21;
                    src = "";
                    k = 20;
                    break;
                case 20:
                    buf[str] = dst;
                    buf = key;
                    str = 22;
                    src = "";
                    k = 21;
                    break;
                case 21:
                    buf[str] = dst;
                    buf = key;
                    str = 23;
                    src = "";
                    k = 22;
                    break;
                case 22:
                    buf[str] = dst;
                    buf = key;
                    str = 24;
                    src = "";
                    k = 23;
                    break;
                case 23:
                    buf[str] = dst;
                    buf = key;
                    str = 25;
                    src = "";
                    k = 24;
                    break;
                case 24:
                    buf[str] = dst;
                    buf = key;
                    str = 26;
                    src = "";
                    k = 25;
                    break;
                case 25:
                    buf[str] = dst;
                    buf = key;
                    str = 27;
                    src = "";
                    k = 26;
                    break;
                case 26:
                    buf[str] = dst;
                    buf = key;
                    str = 28;
                    src = "";
                    k = 27;
                    break;
                case 27:
                    buf[str] = dst;
                    buf = key;
                    str = 29;
                    src = "";
                    k = 28;
                    break;
                case 28:
                    buf[str] = dst;
                    buf = key;
                    str = 30;
                    src = "";
                    k = 29;
                    break;
                case 29:
                    buf[str] = dst;
                    buf = key;
                    str = 31;
                    src = "";
                    k = 30;
                    break;
                case 30:
                    buf[str] = dst;
                    buf = key;
                    str = 32;
                    src = "";
                    k = 31;
                    break;
                case 31:
                    buf[str] = dst;
                    buf = key;
                    str = 33;
                    src = "";
                    k = 32;
                    break;
                case 32:
                    buf[str] = dst;
                    buf = key;
                    str = 34;
                    src = "";
                    k = 33;
                    break;
                case 33:
                    buf[str] = dst;
                    buf = key;
                    str = 35;
                    src = "";
                    k = 34;
                    break;
                case 34:
                    buf[str] = dst;
                    buf = key;
                    str = 36;
                    src = "";
                    k = 35;
                    break;
                case 35:
                    buf[str] = dst;
                    buf = key;
                    str = 37;
                    src = "";
                    k = 36;
                    break;
                case 36:
                    buf[str] = dst;
                    buf = key;
                    str = 38;
                    src = "";
                    k = 37;
                    break;
                case 37:
                    buf[str] = dst;
                    buf = key;
                    str = 39;
                    src = "";
                    k = 38;
                    break;
                case 38:
                    buf[str] = dst;
                    buf = key;
                    str = 40;
                    src = "";
                    k = 39;
                    break;
                case 39:
                    buf[str] = dst;
                    buf = key;
                    str = 41;
                    src = "";
                    k = 40;
                    break;
                case 40:
                    // Case 40 stores the last index, 41, and leaves the loop.
                    buf[str] = dst;
                    break decode;
                default:
                    buf[str] = dst;
                    buf = key;
                    str = 1;
                    src = "";
                    k = 0;
            }
        }
        // The field is assigned only after every index from 0 to 41 has been written.
        strings = key;
    }
}
