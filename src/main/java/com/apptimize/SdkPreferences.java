/*
 * A single shared instance wraps one private SharedPreferences file, which each method fetches
 * from the Context it is given. putString applies its write in place. Modifier-based edits and
 * clearing run as tasks on the shared scheduled executor, while read() runs its callback on the
 * calling thread.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's shared preferences: read in place, edited and committed off the main thread, one edit after another.
 */
class SdkPreferences {
    private static final SdkPreferences instance = new SdkPreferences();

    static SdkPreferences getInstance() {
        return instance;
    }

    /** Loads the app's preferences at start-up, so that later reads find them in memory. */
    void register(Context context) {
        getPreferences(context);
    }

    SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("", Context.MODE_PRIVATE);
    }

    String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    void putString(Context context, String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, as
        // standard SharedPreferences does, so the caller does not wait for the disk.
        getPreferences(context).edit().putString(key, value).apply();
    }

    /** Runs the callback on the preferences now; what it puts in the editor is not committed. */
    void read(Context context, PreferenceModifier callback) {
        SharedPreferences preferences = getPreferences(context);
        callback.modify(preferences, preferences.edit());
    }

    /** Runs the modifier off the main thread and commits its edits. */
    void edit(Context context, PreferenceModifier modifier) {
        // The task receives this instance, the context and the modifier; the call returns before
        // the modifier runs.
        ThreadPools.scheduledExecutor.execute(new PreferenceWriteTask(this, context, modifier));
    }

    /** Removes all the SDK's preferences (off the main thread). */
    void clear(Context context) {
        // Clearing takes the same queued path as any other edit, with PreferencesClearer as the
        // modifier.
        edit(context, new PreferencesClearer(this));
    }
}
