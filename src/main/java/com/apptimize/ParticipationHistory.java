/*
 * Keeps a pair of long values for each experiment id in a LongPairStore. Entry times are refreshed
 * from each config snapshot, and participation is recorded once per experiment. Each change the
 * store reports schedules a save through the SettingsStore. The SettingsStore also loads the saved
 * JSON at construction, through the setting registered here. Every read or write of the times
 * field holds this object's monitor, so the setting's fetch and apply lock the outer instance as
 * well. getVersion is a checksum of the same JSON the setting saves.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When the user entered each experiment and first took part in it, kept in a {@link LongPairStore}
 * and saved through a SettingsStore.
 */
class ParticipationHistory implements LifecycleHook {
    static final String TAG = ParticipationHistory.class.getSimpleName();

    /**
     * Not final because applyValue replaces the whole store with the loaded one, under the outer
     * monitor.
     */
    private LongPairStore times = new LongPairStore();
    private final SettingsStore store;
    private final Clock clock;

    ParticipationHistory(TaskQueue queue, final RuntimeContext context) {
        this.clock = context.clock();
        store = new SettingsStore(this, queue, context);
        // Registered before start runs, so the first load finds this setting to apply.
        store.register(SettingsStore.objectStore, new StoredSetting<JSONObject>() {
            @Override
            public String getName() {
                return "";
            }

            @Override
            public JSONObject fetchValue() throws JSONException {
                synchronized (ParticipationHistory.this) {
                    return times.toJson();
                }
            }

            @Override
            public void applyValue(JSONObject json) {
                // When nothing is stored, the empty store built with the field stays.
                if (json == null) {
                    return;
                }
                try {
                    // Parsed outside the lock, so a bad document throws before times is touched,
                    // and the previous store stays in place.
                    LongPairStore stored = LongPairStore.fromJson(json);
                    synchronized (ParticipationHistory.this) {
                        times = stored;
                    }
                } catch (JSONException ex) {
                    Log.error(TAG, "", ex);
                    context.getReporter().recordError(Status.FAILED, ex);
                }
            }
        });
        // Loads the saved state at once; the store it uses was built above.
        start();
    }

    /** Keeps the entry times of the snapshot's experiments (new ones enter now) and drops the others. */
    synchronized void a(ConfigSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        // update reports whether the kept set changed, and a save is scheduled only then.
        if (times.update(snapshot.getExperimentIds(), clock.now())) {
            requestSave();
        }
    }

    /** Records that the user takes part in the experiment; true the first time. */
    synchronized boolean a(long experimentId, int phase) {
        // The current time is recorded only for a first participation; a repeat call keeps the
        // earlier entry and returns false.
        boolean first = times.putIfAbsent(experimentId, phase, clock.now());
        if (first) {
            requestSave();
        }
        return first;
    }

    /** When the user first took part in each experiment. */
    synchronized Map<Long, Long> a() {
        return times.getPending();
    }

    /** Whether the user took part in the experiment. */
    synchronized boolean a(long experimentId) {
        return times.contains(experimentId);
    }

    @Override
    public synchronized long getVersion() {
        try {
            return CryptoUtil.mapChecksum(JsonMaps.toMap(times.toJson()));
        } catch (JSONException ex) {
            Log.error(TAG, "", ex);
            // A JSON failure gives 0 as the version.
            return 0;
        }
    }

    @Override
    public void start() {
        store.load();
    }

    @Override
    public void requestSave() {
        store.scheduleSave();
    }

    @Override
    public void onSaved() {
    }
}
