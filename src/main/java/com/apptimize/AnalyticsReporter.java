/*
 * Forwards test runs to a static method found by reflection. b() looks the method up, and b(Set)
 * calls it once per run with the test name, the enrolled variant name and the first-run flag.
 * Until a lookup succeeds, report stays null and reporting does nothing. Both methods are
 * synchronized, so a lookup never interleaves with a report.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Reports the test runs of the user to an analytics library of the app, found by reflection; it stays off when
 * the app has no such library.
 */
class AnalyticsReporter {
    static final String TAG = AnalyticsReporter.class.getSimpleName();

    private Method report = null;

    /**
     * The DataStore argument is not kept.
     */
    AnalyticsReporter(DataStore outer) {
    }

    /** Looks up the library's reporting method. */
    synchronized void b() {
        // A missing class is logged at info level and a missing method at warn level. Either way
        // report stays null, and later runs are silently skipped.
        try {
            Class<?> library = Class.forName("");
            report = library.getDeclaredMethod("", String.class, String.class, boolean.class);
            Log.info(TAG, "");
        } catch (final ClassNotFoundException ex) {
            Log.info(TAG, "");
        } catch (final NoSuchMethodException ex) {
            Log.warn(TAG, "");
        }
    }

    /** One run to report: the test, and whether the report is that of its first run. */
    static Map.Entry<ApptimizeTestInfo, Boolean> runEntry(ApptimizeTestInfo testInfo, Boolean firstRun) {
        return new AbstractMap.SimpleImmutableEntry<>(testInfo, firstRun);
    }

    synchronized void b(Set<?> runs) {
        // Runs passed in before the lookup succeeded are dropped, not queued.
        if (report == null) {
            return;
        }
        for (Object item : runs) {
            // Each item must be a Map.Entry keyed by an ApptimizeTestInfo, as runEntry builds
            // them. Any other item throws ClassCastException.
            Map.Entry<?, ?> run = (Map.Entry<?, ?>) item;
            ApptimizeTestInfo testInfo = (ApptimizeTestInfo) run.getKey();
            try {
                // A null target means the method must be static. A failing call is logged and the
                // loop goes on to the next run.
                report.invoke(null, testInfo.getTestName(), testInfo.getEnrolledVariantName(), run.getValue());
            } catch (final IllegalAccessException ex) {
                Log.warn(TAG, "", ex);
            } catch (final InvocationTargetException ex) {
                Log.warn(TAG, "", ex);
            }
            // Checked after each run, so a stop request ends the set partway through.
            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }
}
