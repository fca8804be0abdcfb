/*
 * Persists registered settings as strings, keyed by each setting's name, in the database reached
 * through the TaskQueue. Callers register parser and setting pairs, and load then reads every name
 * in one read transaction and hands each parsed value, or null, to its setting. save snapshots
 * each setting's current value under the LifecycleHook lock, then writes or deletes the keys in
 * one write transaction. Saves are armed through a scheduler built around SaveSettingsTask.
 * Scheduling and writing only happen when the settings report the same process, and disable stops
 * later load and save calls.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores settings in the DB.
 * You can {@link #register(StringParser, StoredSetting)} settings that should be handled
 * after the {@link #load()} step. You can force settings to be saved using {@link #scheduleSave(long)}.
 */
public class SettingsStore {
    private final String TAG = SettingsStore.class.getSimpleName();

    /**
     * Shared static parsers that callers pass to register for JSON object, JSON array and long
     * settings.
     */
    static public StringParser<JSONObject> objectStore = new JsonObjectParser();

    static public StringParser<JSONArray> arrayStore = new JsonArrayParser();

    static public StringParser<Long> longStore = new LongParser();

    private final TaskQueue provider;

    private final LifecycleHook lock;

    private final Scheduler scheduler;

    private List<SettingEntry<?>> entries = new ArrayList<SettingEntry<?>>();

    /**
     * Set by disable; load and save return early once it is true, but remove and scheduleSave
     * don't check it.
     */
    private boolean finished = false;
    private RuntimeContext environment;

    private static final String[] messages;

    static {
        messages = StringTables.settingsStore();
    }

    public SettingsStore(LifecycleHook lock, TaskQueue provider, RuntimeContext environment) {
        this.lock = lock;
        this.provider = provider;
        this.environment = environment;
        // The factory builds the scheduler around a SaveSettingsTask that holds this store;
        // scheduleSave only arms it with a delay.
        this.scheduler = environment.getSchedulerFactory().createScheduler(new SaveSettingsTask(this));
    }

    /**
     * The shared type T ties the parser's output to what the setting accepts, so applyValue needs
     * no cast. Entries added after a load are only read by a later load.
     */
    public <T> void register(StringParser<T> parser, StoredSetting<T> task) {
        SettingEntry<T> entry = new SettingEntry<T>();
        entry.parser = parser;
        entry.task = task;
        entries.add(entry);
    }

    /**
     * Loads all of the registered settings from the store and hands them to their tasks.
     */
    public void load() {
        if (finished) {
            return;
        }

        // Values are buffered and applied only after the transaction has ended and the thread
        // policy is restored, so setting callbacks never run inside the database read.
        Map<String, String> buffer = new HashMap<>();
        // Relaxes StrictMode's disk checks for this thread (allowThreadDiskWrites also permits
        // reads) so the database access isn't flagged; the finally restores the previous policy
        // even if the transaction throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            DbTransaction tx = provider.getDatabase().beginRead();
            try {
                for (SettingEntry<?> entry : entries) {
                    String value = tx.readString(entry.task.getName());
                    buffer.put(entry.task.getName(), value);
                }
                tx.markSuccessful();
            } finally {
                tx.end();
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        for (SettingEntry<?> entry : entries) {
            applyValue(buffer.get(entry.task.getName()), entry);
        }
    }

    /**
     * A null string skips the parser and hands null to the setting. JSON or number-format errors
     * are logged for that setting alone, so the remaining entries still load; any other exception
     * propagates out of load.
     */
    private <T> void applyValue(String json, SettingEntry<T> entry) {
        try {
            T object = null;
            if (json != null) {
                object = entry.parser.parse(json);
            }
            entry.task.applyValue(object);
        } catch (JSONException ex) {
            Log.logException(TAG, messages[1] + entry.task.getName(), ex);
        } catch (NumberFormatException ex) {
            Log.logException(TAG, messages[0] + entry.task.getName(), ex);
        }
    }

    final void save() {
        // Nothing is written after disable or when the settings don't report the same process.
        if (finished || !environment.getSettings().isInSameProcess()) {
            return;
        }
        Map<String, String> stringsToWrite = new HashMap<>();
        // Only the value fetch runs under the lock; the database write below happens after the
        // lock is released.
        synchronized (lock) {
            for (SettingEntry<?> entry : entries) {
                // Optional settings map to null, so save deletes their stored key rather than
                // writing a value.
                if (entry.task.isOptional()) {
                    stringsToWrite.put(entry.task.getName(), null);
                    continue;
                }
                try {
                    Object value = entry.task.fetchValue();
                    if (value == null) {
                        stringsToWrite.put(entry.task.getName(), null);
                    } else {
                        // toString yields the stored text, such as a JSONObject's JSON or a Long's
                        // digits, which the matching parser reads back on load.
                        stringsToWrite.put(entry.task.getName(), value.toString());
                    }
                } catch (JSONException ex) {
                    Log.logException(TAG, messages[2] + entry.task.getName(), ex);
                    environment.getReporter().record(Status.ERROR, new SettingSaveErrorDetails(this, entry, ex));
                }
            }
        }

        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            EventWriter tx = provider.getDatabase().beginWrite();
            try {
                for (Map.Entry<String, String> entry : stringsToWrite.entrySet()) {
                    if (entry.getValue() != null) {
                        tx.put(entry.getKey(), entry.getValue());
                    } else {
                        tx.remove(entry.getKey());
                    }
                }
                tx.markSuccessful();
                // onSaved runs before tx.end in the finally, and is skipped if any put or remove
                // throws.
                lock.onSaved();
            } finally {
                tx.end();
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Deletes a single key in its own write transaction; unlike save, it ignores disable.
     */
    public void remove(String namespace) {
        if (environment.getSettings().isInSameProcess()) {
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try {
                EventWriter tx = provider.getDatabase().beginWrite();
                try {
                    tx.remove(namespace);
                    tx.markSuccessful();
                } finally {
                    tx.end();
                }
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        }
    }

    public void scheduleSave(long delayMillis) {
        if (environment.getSettings().isInSameProcess()) {
            scheduler.schedule(delayMillis);
        }
    }

    public void scheduleSave() {
        // Uses a default delay of 2000 milliseconds.
        scheduleSave(2000);
    }

    /**
     * Disables all future loading and saving.
     */
    public void disable() {
        // A save already scheduled is not cancelled; when it runs, it returns early because of
        // this flag.
        finished = true;
    }

    /** A registered setting: its task and the parser of its stored string. */
    static final class SettingEntry<T> {
        StringParser<T> parser;
        StoredSetting<T> task;
    }
}
