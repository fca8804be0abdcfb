/*
 * Gathers device, process and app facts for the SDK and wraps a few platform chores. Install state
 * (first run, version change) and debuggability are worked out on the first query and cached in
 * static fields, and the CPU ABI is cached the same way. Stored strings and the user id go through
 * SdkPreferences. Clipboard reads happen on the main thread or on a helper thread that the caller
 * waits for. The current activity comes from the context or, when HookController reports it is
 * prepared, from reflection, and every text constant is taken from stringTable, which the static
 * initializer builds.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {
    public static final String logTag = DeviceUtils.class.getSimpleName();
    /**
     * Both flags stay null until checkVersion first runs; null means not computed yet, and after
     * that they keep the values from that one check for the life of the process.
     */
    private static Boolean firstRun = null;
    private static Boolean versionChanged = null;

    /**
     * The application context is used so the preference lookup does not depend on the caller's
     * component. If the direct read finds nothing, the callback is handed the same reference, and
     * whatever it holds once read returns is the result, possibly still null.
     */
    public static String loadStoredString(Context context, RuntimeContext runtime) {
        context = context.getApplicationContext();

        final AtomicReference<String> userId = new AtomicReference<>(null);
        userId.set(SdkPreferences.getInstance().getString(context, stringTable[17], null));
        if (userId.get() == null) {
            SdkPreferences.getInstance().read(context, new StoredValueCallback(userId));
        }

        return userId.get();
    }

    /**
     * Either query triggers checkVersion, which sets both flags together, so the second query
     * never repeats the package lookup.
     */
    public static boolean isFirstRun(Context context, RuntimeContext runtime) {
        if (firstRun == null) {
            checkVersion(context, runtime);
        }
        return firstRun;
    }

    public static boolean hasVersionChanged(Context context, RuntimeContext runtime) {
        if (versionChanged == null) {
            checkVersion(context, runtime);
        }
        return versionChanged;
    }

    /**
     * Both flags start false, so a failed package lookup leaves the app reported as neither first
     * run nor changed. The version key joins name and code with a space: versionName "2.1" with
     * versionCode 7 gives "2.1 7". A missing stored value means first run; any stored value
     * different from the current key counts as a change and the new key is written.
     */
    private static void checkVersion(Context context, RuntimeContext runtime) {
        firstRun = false;
        versionChanged = false;

        final PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Should not happen, we're querying our own package
            Log.error(logTag, stringTable[47], e);
            return;
        }
        final String version = info.versionName + " " + info.versionCode;

        final String storedVersion = SdkPreferences.getInstance().getString(context, stringTable[45], null);

        firstRun = (storedVersion == null);
        if (storedVersion != null && version.equals(storedVersion)) {
            return;
        }

        versionChanged = true;
        SdkPreferences.getInstance().putString(context, stringTable[46], version);
    }

    public static String getStoredUserId(Context context) {
        return SdkPreferences.getInstance().getString(context, stringTable[48], null);
    }

    /**
     * The write goes through the preferences edit callback instead of a direct put, so
     * StoreUserIdCallback decides how the value is stored.
     */
    public static void storeUserId(final Context context, final String userId) {
        SdkPreferences.getInstance().edit(context, new StoreUserIdCallback(userId));
    }

    public static boolean isOnMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean hasWindowFocus(Context context) {
        Activity activity = getCurrentActivity(context);
        return activity != null && activity.hasWindowFocus();
    }

    /**
     * Direct cases are checked first: the context itself, or the base of one wrapper layer; deeper
     * wrapper chains are not unwrapped. Only then, and only when HookController is prepared, is
     * the reflective lookup tried.
     */
    public static Activity getCurrentActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity)context;
        } else if (context instanceof ContextWrapper) {
            final Context base = ((ContextWrapper) context).getBaseContext();
            if (base instanceof Activity) {
                return (Activity)base;
            }
        }

        if (HookController.isPrepared()) {
            try {
                // A class is loaded by a name from the table, and a no-argument static method on
                // it (invoke with a null target) supplies the instance whose map field is read.
                final Class<?> activityThreadClass = Class.forName(stringTable[27]);

                final Object activityThread = activityThreadClass.getMethod(stringTable[22]).invoke(null);
                final Field activitiesField = activityThreadClass.getDeclaredField(stringTable[28]);
                activitiesField.setAccessible(true);

                @SuppressWarnings("unchecked") final Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
                if (activities == null) {
                    return null;
                }

                // The first record whose boolean field reads false has its activity field
                // returned. Map iteration order decides which one wins if several qualify.
                for (Object activityRecord : activities.values()) {
                    final Class<?> activityRecordClass = activityRecord.getClass();
                    final Field pausedField = activityRecordClass.getDeclaredField(stringTable[29]);
                    pausedField.setAccessible(true);

                    if (!pausedField.getBoolean(activityRecord)) {
                        Field activityField = activityRecordClass.getDeclaredField(stringTable[30]);
                        activityField.setAccessible(true);
                        return (Activity)activityField.get(activityRecord);
                    }
                }
            } catch (ClassNotFoundException e) {
                Log.debug(logTag, stringTable[23], e);
            } catch (NoSuchMethodException e) {
                Log.debug(logTag, stringTable[24], e);
            } catch (IllegalAccessException e) {
                Log.debug(logTag, stringTable[19], e);
            } catch (NoSuchFieldException e) {
                Log.debug(logTag, stringTable[25], e);
            } catch (InvocationTargetException e) {
                Log.debug(logTag, stringTable[18], e);
            } catch (ClassCastException e) {
                Log.debug(logTag, stringTable[20], e);
            } catch (NullPointerException e) {
                Log.debug(logTag, stringTable[21], e);
            } catch (Exception e) {
                Log.debug(logTag, stringTable[26], e);
            } finally {
                HookController.finishSetup();
            }
        }

        return null;
    }

    private static Boolean debuggable = null;
    /**
     * Synchronized so the first computation and its caching happen once even with concurrent
     * callers; later calls just return the cached value.
     */
    public static synchronized boolean isDebuggable(Context context, RuntimeContext runtime) {
        if (debuggable == null) {
            debuggable = computeDebuggable(context, runtime);
        }
        return debuggable;
    }

    /**
     * The manifest debuggable flag wins at once. Otherwise each signing certificate is parsed, and
     * the result is true only when the tokens from some certificate's subject name include every
     * entry of expectedSubjectTokens. Lookup or factory failures give false.
     */
    private static boolean computeDebuggable(Context context, RuntimeContext runtime) {
        final int flags = context.getApplicationInfo().flags;
        if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.warning(logTag, stringTable[34], e);
            return false;
        }

        final CertificateFactory factory;
        try {
            factory = CertificateFactory.getInstance(stringTable[36]);
        } catch (CertificateException e) {
            Log.warning(logTag, stringTable[35], e);
            return false;
        }

        // A signature that fails to parse is logged and skipped, and the loop goes on to the next
        // one.
        for (Signature sig : info.signatures) {
            try {
                final ByteArrayInputStream certByteStream = new ByteArrayInputStream(sig.toByteArray());
                final X509Certificate cert = (X509Certificate) factory.generateCertificate(certByteStream);

                final String subject = cert.getSubjectX500Principal().getName();
                final HashSet<String> subjectTokens = new HashSet<>(Arrays.asList(subject.split("")));

                // Return true if the signature includes all the required tokens
                if (subjectTokens.containsAll(expectedSubjectTokens)) {
                    return true;
                }

                // Only fire the event if the app is debuggable
                if ((info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && runtime != null) {
                    runtime.getReporter().record(Status.UNEXPECTED_CERTIFICATE, new CertificateHolder(cert));
                }
            } catch (CertificateException e) {
                Log.verbose(logTag, stringTable[33], e);
            }
        }

        return false;
    }

    /**
     * A configured device name is used as is. Otherwise the model is joined with the first six
     * characters of appKey, so appKey must have at least six characters or substring throws.
     */
    public static String getDeviceNameOrDefault(ApptimizeOptions opts, String appKey) {
        if (opts.getDeviceName() != null) {
            return opts.getDeviceName();
        }
        return Build.MODEL + " " + appKey.substring(0, 6);
    }

    /**
     * Five entries: a constant key and value pair, the OS release, the explicitly-enabled flag and
     * the app version name. A JSONException from put reaches the caller.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean explicitlyEnabled) throws JSONException {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put(stringTable[43], stringTable[44]);
        deviceInfo.put(stringTable[41], stringTable[40]);
        deviceInfo.put(stringTable[39], Build.VERSION.RELEASE);
        deviceInfo.put(stringTable[42], explicitlyEnabled);
        deviceInfo.put(stringTable[38], getVersionName(context));
        return deviceInfo;
    }

    private static String cpuAbi = null;
    /**
     * The first call stores the ABI in cpuAbi and later calls return it without reading Build
     * again.
     */
    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            cpuAbi = Build.CPU_ABI;
        } else {
            // CPU_ABI is deprecated in favor of SUPPORTED_ABIS, but SUPPORTED_ABIS wasn't introduced until API 21
            // In reality, we only care what the first supported CPU ABI is
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }
        return cpuAbi;
    }

    /**
     * True only when the ABI has the table's prefix, is not the one excluded exact value, and does
     * not pass isMatchingCpuAbi, so the two checks never both hold for one ABI.
     */
    public static boolean isPrefixedCpuAbi() {
        String cpuAbi = getCpuAbi();
        return cpuAbi.startsWith(stringTable[49]) && !cpuAbi.equals(stringTable[50]) && !isMatchingCpuAbi();
    }

    public static boolean isMatchingCpuAbi() {
        String cpuAbi = getCpuAbi();
        return cpuAbi.equals(stringTable[14]) || cpuAbi.startsWith(stringTable[15]);
    }

    public static boolean isCpuSuffixMatch() {
        return getCpuAbi().endsWith(stringTable[8]);
    }

    public static boolean isKnownCpu() {
        return getCpuAbi().equals(stringTable[32]);
    }

    /**
     * On the main thread the clipboard is read directly, and a missing service, a
     * SecurityException or a NullPointerException all give null. From any other thread a
     * ClipboardReader thread fills the shared reference while the caller blocks in join.
     */
    private static ClipData getClipData(Context context) {
        if (isOnMainThread()) {
            try {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(stringTable[6]);

                if (clipboard == null) {
                    Log.warningMessage(logTag, stringTable[4]);
                    return null;
                }

                return clipboard.getPrimaryClip();
            } catch (SecurityException e) {
                Log.warningMessage(logTag, stringTable[7]);
            } catch (NullPointerException e) {
                // A failed clipboard read is treated as an empty clipboard
            }
            return null;
        }

        final AtomicReference<ClipData> clipData = new AtomicReference<>(null);
        Thread t = new ClipboardReader(context, clipData);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Log.info(logTag, stringTable[5]);
            Thread.currentThread().interrupt();
            return null;
        }

        return clipData.get();
    }

    /**
     * Only the first clip item is read. A clip whose first item has no text, such as a non-text
     * item, gives null just like an empty clipboard.
     */
    public static String getClipboardText(Context context) {
        ClipData clipData = getClipData(context);

        if (clipData == null || clipData.getItemCount() == 0) {
            Log.debugMessage(logTag, stringTable[31]);
            return null;
        }

        final CharSequence clip = clipData.getItemAt(0).getText();

        if (clip == null) {
            return null;
        } else {
            return clip.toString();
        }
    }

    /**
     * The manifest's main process name is compared with the running one. When the current name
     * cannot be found getCurrentProcessName returns "", which never equals a real process name, so
     * the result is false.
     */
    public static boolean isMainProcess(Context context) {
        // Get package info for our own package
        final PackageInfo thisPackage;
        try {
            thisPackage = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Should NEVER happen, as we're asking for our own package
            Log.failure(logTag, stringTable[0]);
            return false;
        }

        // Compare main process and current process names
        return thisPackage.applicationInfo.processName.equals(DeviceUtils.getCurrentProcessName(context));
    }

    /**
     * A failed lookup returns true here, the opposite of isMainProcess. A package with no declared
     * activities gives false, and any one activity with a different process name gives true.
     */
    public static boolean hasActivityInOtherProcess(Context context) {
        // Get all the activities for this package
        final PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // Should NEVER happen, as we're asking for our own package
            Log.failure(logTag, stringTable[16]);
            return true;
        }

        // Look for any activities running in a separate process
        if (packageInfo.activities == null) {
            return false;
        }
        for (ActivityInfo activity : packageInfo.activities) {
            if (!activity.processName.equals(packageInfo.applicationInfo.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The running process is found by matching its pid against the running app processes. An empty
     * string is returned both when the list is unavailable and when no entry matches.
     */
    public static String getCurrentProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(stringTable[11]);
        List<ActivityManager.RunningAppProcessInfo> pids = activityManager == null ? null : activityManager.getRunningAppProcesses();
        if (pids == null) {
            Log.warningMessage(logTag, stringTable[13]);
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo info : pids) {
            if (info.pid == android.os.Process.myPid()) {
                return info.processName;
            }
        }
        Log.warningMessage(logTag, stringTable[12]);
        return "";
    }

    /**
     * The service is matched by exact name against the package's declared services. Every miss,
     * including a failed lookup, returns an empty string, and only a true miss logs the service
     * name.
     */
    public static String getServiceProcessName(Context context, String serviceName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo si : packageInfo.services) {
                    if (si.name != null && si.name.equals(serviceName)) {
                        return si.processName;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Should NEVER happen! This package should always be found.
            Log.failure(logTag, stringTable[1]);
            return "";
        }
        Log.warningMessage(logTag, stringTable[2] + serviceName + stringTable[3]);
        return "";
    }

    /**
     * If the package cannot be found, a fixed fallback string from the table is returned instead
     * of null.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Should not happen, we're querying our own package
            Log.error(logTag, stringTable[10], e);
            return stringTable[9];
        }
    }

    /**
     * Only a lowercase first letter is changed, so "xyz" becomes "Xyz" while "Xyz" stays as it is.
     * The manufacturer must be non-empty, or charAt(0) throws.
     */
    public static String getDeviceManufacturerModel() {
        String manufacturer = Build.MANUFACTURER;
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity) {
        return (activity != null) &&
                activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    /**
     * Built once at class load. With no main looper the handler is null, and runOnMainThread then
     * falls back to the background executor, so the task does not run on a main thread in that
     * case.
     */
    private static final Handler mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;

    public static void runOnMainThread(Task task) {
        final MainThreadRunnable r = new MainThreadRunnable(task);

        if (mainHandler != null) {
            mainHandler.post(r);
        } else {
            ThreadPools.backgroundExecutor.submit(r);
        }
    }

    @SuppressWarnings("deprecation")
    public static File getExternalFile() {
        // Disk writes are allowed only while the File is built, and the saved policy is put back
        // in finally even if the call throws.
        StrictMode.ThreadPolicy stsp = StrictMode.allowThreadDiskWrites();
        try {
            return new File(Environment.getExternalStorageDirectory(), stringTable[37]);
        } finally {
            StrictMode.setThreadPolicy(stsp);
        }
    }

    /**
     * The thread id is cut to an int and then lifted out of -256..-1 in steps of 100; for example
     * -256 goes to -156, then -56, then 44, which is used as the tag.
     */
    public static void tagThreadForStats() {
        int tag = (int) Thread.currentThread().getId();
        // Move the tag out of the range -256..-1
        while (tag >= -256 && tag <= -1) {
            tag += 100;
        }
        TrafficStats.setThreadStatsTag(tag);
    }

    /**
     * The separator goes only between elements, so ["a","b","c"] with "," gives "a,b,c", and an
     * empty collection gives "".
     */
    public static String join(Collection<String> collection, String separator) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = collection.iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (iterator.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    /**
     * The value is unboxed into milliseconds since the epoch, so a null time throws
     * NullPointerException.
     */
    public static Date toDate(Long time) {
        return new Date(time);
    }

    /**
     * Filled in once by the static block below, and every string lookup in this class indexes into
     * it by position.
     */
    private static final String[] stringTable;
    static {
        // Encoded string constants, XOR-decoded below
        String[] strings = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };

        for (int index = 0; index < strings.length; index++) {
            char[] c = strings[index].toCharArray();
            // The key for each char is picked by its position modulo five, so one five-value
            // pattern repeats along the string. Each result is interned before it replaces the
            // entry.
            for (int i = 0; i < c.length; i++) {
                int n;
                switch (i % 5) {
                    case 0:
                        n = 17;
                        break;
                    case 1:
                        n = 109;
                        break;
                    case 2:
                        n = 12;
                        break;
                    case 3:
                        n = 39;
                        break;
                    default:
                        n = 34;
                        break;
                }
                c[i] = (char) (c[i] ^ n);
            }
            strings[index] = new String(c).intern();
        }
        stringTable = strings;
    }

    /**
     * Declared after the static block because static initializers run in source order; declared
     * earlier, it would read stringTable before it is filled in.
     */
    private static final Set<String> expectedSubjectTokens = new HashSet<>(Arrays.asList(
            stringTable[53],
            stringTable[51],
            stringTable[52]));
}
