/*
 * Holds the current EventState of experiment subscriptions and their metric counters, and keeps it
 * saved and synced. Each mutator is synchronized and replaces currentState with a copy at a higher
 * version. It then queues a save through the SettingsStore and, when the SyncedObject could be
 * built, passes the change on. applyState accepts incoming states in version order, and update and
 * restoreState route a state into this process or out to the persistence layer. getVersion is a
 * checksum of the whole state, separate from its version counter.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class EventRecorder implements LifecycleHook {

    static final String TAG = EventRecorder.class.getSimpleName();

    /**
     * Volatile so a shutdown is seen at once; applyState, removeEvent and both metric methods
     * check it first and return if it is set.
     */
    private volatile boolean finished = false;
    private RuntimeContext config;
    private final SettingsStore scheduler;
    /**
     * Stays null when a method lookup in the constructor fails, so every use is null-checked.
     */
    private SyncedObject storage;
    /**
     * Null after the same lookup failure, in which case restoreState drops entries it would
     * otherwise forward.
     */
    private PersistenceLayer persistence;

    /**
     * Reassigned with a new EventState on each change rather than rebuilt field by field.
     */
    EventState currentState = new EventState();
    /**
     * Version of the last state accepted by applyState. -1 means none yet, so a first state of
     * version 0 or higher is taken.
     */
    long lastTimestamp = -1;

    public EventRecorder(TaskQueue taskQueue, final RuntimeContext config) {
        this.config = config;
        this.scheduler = new SettingsStore(this, taskQueue, config);
        // Handlers are registered before start() runs the first load at the end of the
        // constructor.
        this.scheduler.register(SettingsStore.objectStore, new SaveHandler(this, config));
        this.scheduler.register(SettingsStore.longStore, new LoadHandler(this));
        this.scheduler.register(SettingsStore.objectStore, new ReloadHandler(this, config));
        try {
            // The registered methods are looked up through reflection
            storage = new SyncedObjectBuilder(this)
                    .addMethod(LOG_STRINGS[4], EventRecorder.class.getDeclaredMethod("", long.class))
                    .addMethod(LOG_STRINGS[7], EventRecorder.class.getDeclaredMethod("", String.class, double.class))
                    .addMethod(LOG_STRINGS[8], EventRecorder.class.getDeclaredMethod("", String.class, double.class))
                    .build(config.getSettings());
            persistence = new PersistenceBuilder(this)
                    .addMethod(LOG_STRINGS[6], EventRecorder.class.getDeclaredMethod("", Map.class))
                    .build(config.getSettings());
        } catch (NoSuchMethodException e) {
            // A failed lookup leaves storage or persistence null, but construction goes on and
            // start() still runs.
            Log.error(TAG, LOG_STRINGS[5], e);
        }
        start();
    }

    @Override
    public long getVersion() {
        // Returns a checksum of the state mapped to JSON, not the EventState version. On a JSON
        // error it logs, reports and returns 0.
        try {
            return CryptoUtil.mapChecksum(JsonMaps.toMap(currentState.toMap()));
        } catch (JSONException e) {
            Log.error(TAG, LOG_STRINGS[3], e);
            config.getReporter().recordError(Status.ERROR, e);
            return 0;
        }
    }

    @Override
    public void start() {
        scheduler.load();
    }

    @Override
    public void requestSave() {
        config.getSettings().checkService();
        scheduler.scheduleSave();
    }

    @Override
    public void onSaved() {
        config.getSettings().checkService();
        if (storage == null) {
            return;
        }
        // Stamps the synced object with the checksum of the state just saved, and is skipped when
        // storage could not be built.
        storage.setVersion(getVersion());
    }

    public synchronized void shutdown() {
        // After this, the guarded mutators do nothing and the scheduler is disabled.
        finished = true;
        scheduler.disable();
    }

    protected synchronized EventState getCurrentState() {
        return currentState;
    }

    protected synchronized long getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * Accepts a state only if its version is above lastTimestamp. A negative version throws, an
     * older one logs a warning and an equal one logs info, and both are ignored. With
     * lastTimestamp 5, version 5 is dropped and version 6 is taken.
     */
    protected synchronized void applyState(EventState newState) {
        boolean stop = FlowFlags.stop;
        if (finished) {
            return;
        }

        config.getSettings().checkService();

        if (newState.getVersion() < 0) {
            throw new IllegalStateException(LOG_STRINGS[15]);
        }

        if (newState.getVersion() < lastTimestamp) {
            Log.warn(TAG, LOG_STRINGS[17]);
            return;
        } else if (newState.getVersion() == lastTimestamp) {
            Log.info(TAG, LOG_STRINGS[16]);
            return;
        }

        // This is recorded before merging, so a later state with the same version is ignored even
        // if the merge below changes nothing.
        lastTimestamp = newState.getVersion();

        // Ids of the experiments in the incoming state.
        final Set<Long> newIds = new HashSet<>();
        for (final Subscription e : newState.getEntries()) {
            newIds.add(e.experiment.getId());
            if (stop) {
                break;
            }
        }
        // Entries that also appear in the new state are dropped from the current one
        boolean anyRemoved = false;
        // Holds the current entries whose experiment id is not in the incoming state; anyRemoved
        // records whether any were left out.
        final List<Subscription> keptEntries = new ArrayList<>();
        for (final Subscription e : currentState.getEntries()) {
            if (newIds.contains(e.experiment.getId())) {
                anyRemoved = true;
                if (!stop) {
                    continue;
                }
            }
            keptEntries.add(e);
            if (stop) {
                break;
            }
        }
        // If the versions differ, the filtered list is stored under the current version plus one,
        // and the entry map is kept as it was.
        if (anyRemoved && currentState.getVersion() != newState.getVersion()) {
            currentState = new EventState(
                    currentState.getEntryMap(),
                    keptEntries,
                    currentState.getVersion() + 1);
        } else if (anyRemoved && currentState.getVersion() == newState.getVersion()) {
            // If the versions are equal, the state is replaced only when the list changed, and the
            // version rises only if entries remain. For example, current version 3 with two kept
            // entries becomes 4, and with none kept it stays 3.
            if (!keptEntries.equals(currentState.getEntries())) {
                long v = currentState.getVersion();
                if (!keptEntries.isEmpty()) {
                    ++v;
                }
                currentState = new EventState(currentState.getEntryMap(),
                        keptEntries,
                        v);
            }
        }

        // The change is saved here; the process sync only passes it on
        scheduler.scheduleSave();
        if (storage == null) {
            return;
        }
        // Sends the new checksum to the synced object after the save is queued.
        storage.submit(getVersion());
    }

    /**
     * Deactivates the subscription for id and bumps the version. An unknown id returns without
     * saving or recording, and the entry map itself is not changed here.
     */
    protected synchronized void removeEvent(long id) {
        Assertions.checkLong(LOG_STRINGS[19], id);
        if (finished) {
            return;
        }

        final Subscription e = currentState.getEntryMap().get(id);

        Assertions.checkNullable(LOG_STRINGS[20], e);
        if (e == null) {
            return;
        }

        e.deactivate();

        bumpVersion();

        scheduler.scheduleSave();
        if (storage == null) {
            return;
        }
        // Records the operation with the new checksum and the id as its argument.
        storage.record(LOG_STRINGS[18], getVersion(), new Object[]{id});
    }

    /**
     * Adds amount to the counter named id on every subscription in the entry map. It then bumps
     * the version, queues a save and records the call with its arguments.
     */
    protected synchronized void incrementMetric(final String id, final double amount) {
        boolean stop = FlowFlags.stop;
        if (finished) {
            return;
        }

        for (final Subscription v : currentState.getEntryMap().values()) {
            Log.debug(TAG, LOG_STRINGS[13] + v.experiment.getName() + LOG_STRINGS[14]);
            v.counter.add(id, amount);
            if (stop) {
                break;
            }
        }

        bumpVersion();

        scheduler.scheduleSave();
        if (storage == null) {
            return;
        }
        storage.record(LOG_STRINGS[12], getVersion(), new Object[]{id, amount});
    }

    /**
     * Follows the same flow as incrementMetric, but each subscription's counter for id is given
     * amount through counter.set instead of add.
     */
    protected synchronized void decrementMetric(final String id, final double amount) {
        boolean stop = FlowFlags.stop;
        if (finished) {
            return;
        }

        for (final Subscription v : currentState.getEntryMap().values()) {
            Log.debug(TAG, LOG_STRINGS[2] + v.experiment.getName() + LOG_STRINGS[0]);
            v.counter.set(id, amount);
            if (stop) {
                break;
            }
        }

        bumpVersion();

        scheduler.scheduleSave();
        if (storage == null) {
            return;
        }
        storage.record(LOG_STRINGS[1], getVersion(), new Object[]{id, amount});
    }

    /**
     * Builds a new EventState holding the same map and list, at version plus one.
     */
    private synchronized void bumpVersion() {
        currentState = new EventState(
                currentState.getEntryMap(),
                currentState.getEntries(),
                currentState.getVersion() + 1);
    }

    /**
     * Null arguments fall back to the current map and list. Outside the same process, the state is
     * serialized with version -1 and passed to restoreState, leaving currentState untouched.
     * Inside, it becomes the new state at version plus one and a save is queued.
     */
    protected synchronized void update(Map<Long, Subscription> entryMap, List<Subscription> entries) {
        // Set defaults if values haven't been passed in
        if (entryMap == null) {
            entryMap = currentState.getEntryMap();
        }
        if (entries == null) {
            entries = currentState.getEntries();
        }

        if (!config.getSettings().isInSameProcess()) {
            // Not enabled: forward the state with a placeholder version
            try {
                restoreState(JsonMaps.toMap(new EventState(entryMap, entries, -1).toMap()));
            } catch (JSONException e) {
                Log.info(TAG, LOG_STRINGS[11]);
                config.getReporter().recordError(Status.ERROR, e);
            }
            return;
        }

        // Otherwise, we increment the version number and save
        long v = currentState.getVersion() + 1;
        currentState = new EventState(entryMap, entries, v);

        if (config.getSettings().isInSameProcess()) {
            scheduler.scheduleSave();
        }
    }

    /**
     * In the same process, the map is parsed into an EventState and fed back through update, which
     * stores it at the next version; a parse error is logged and reported. Otherwise the raw entry
     * is written through the persistence layer if one was built. update and restoreState call each
     * other, but with an unchanged process check each path ends after one hop.
     */
    private synchronized void restoreState(final Map<Object, Object> entry) {
        if (config.getSettings().isInSameProcess()) {
            // Enabled: rebuild the state from the entry and apply it.
            try {
                final EventState newState = EventState.fromMap(
                        JsonMaps.fromMap(entry), config);
                update(newState.getEntryMap(), newState.getEntries());
                return;
            } catch (JSONException e) {
                Log.info(TAG, LOG_STRINGS[9]);
                config.getReporter().recordError(Status.ERROR, e);
                if (!FlowFlags.stop) {
                    return;
                }
            }
        }
        // Not enabled: forward the entry to the persistence layer.
        if (persistence == null) {
            return;
        }
        persistence.write(LOG_STRINGS[10], entry);
    }

    /**
     * Message and key strings read by index, filled once by the static block below.
     */
    private static final String[] LOG_STRINGS;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        String[] out = new String[encoded.length];

        for (int idx = 0; idx < encoded.length; idx++) {
            char[] buf = encoded[idx].toCharArray();
            int offset = 0;
            // Each character is XORed with a five-value repeating key
            while (offset < buf.length) {
                buf[offset] = (char) (buf[offset] ^ (offset % 5 == 0
                        ? 31
                        : offset % 5 == 1
                        ? 10
                        : offset % 5 == 2
                        ? 91
                        : offset % 5 == 3
                        ? 108
                        : 106));
                ++offset;
            }
            // Each result is interned and stored at the same index, so LOG_STRINGS[k] comes from
            // encoded[k].
            out[idx] = new String(buf).intern();
        }

        LOG_STRINGS = out;
    }
}
