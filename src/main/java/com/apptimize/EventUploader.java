/*
 * Keeps an in-memory queue of timestamped JSON entries, each added synchronously on the caller's
 * thread by one of the public methods. Startup, whitelist changes and post-upload removals run as
 * tasks on a single daemon thread, in the order they were submitted. The entry list and the
 * whitelist are shared between those threads and guarded by lock. An upload reads the queue with
 * a(), sends the returned objects, and then passes those same objects back to a(List,
 * HttpURLConnection), which removes them by identity. e() waits for the tasks queued so far, and
 * f() stops the thread after that.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues the results that go to the results server (events, participations, attribute and user changes) until
 * SyncCoordinator's upload takes them; the entries the server took are dropped. Events of a type outside the server's
 * whitelist are not kept. Its own tasks run in order on one thread.
 */
class EventUploader {
    static final String TAG = EventUploader.class.getSimpleName();

    /**
     * Supplies the clock that timestamps each new entry.
     */
    private final RuntimeContext runtime;
    private final ExecutorService queue;
    /**
     * Guards entries and whitelist, which both caller threads and the queue thread touch.
     */
    private final Object lock = new Object();
    /**
     * Holds the latch of a flush in progress, or null when none is pending, so concurrent flushes
     * share one queued countdown task.
     */
    private final AtomicReference<CountDownLatch> flushLatch = new AtomicReference<CountDownLatch>();
    private final List<Entry> entries = new ArrayList<Entry>();
    /**
     * Null, as at start, means there is no whitelist and every event type is kept.
     */
    private Set<EventData> whitelist;

    EventUploader(RuntimeContext runtime) {
        this.runtime = runtime;
        // Daemon threads do not keep the JVM alive, so a pending queue never blocks exit.
        this.queue = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        // Queued from the constructor, so the startup task runs before any task queued later.
        post(new StartupTask(this));
    }

    /** The event types the server accepts; null accepts all. Queued events of other types are dropped. */
    void a(Set<EventData> permissions) {
        // Applied on the queue thread; the sweep in applyWhitelist also removes refused events
        // that were queued before the task ran, so events added in between are still filtered.
        post(new WhitelistTask(this, permissions));
    }

    /** The tests the user is in after a config was processed; version is the config's, -1 at the first load. */
    void a(int version, Set<Long> testIds, List<VariantReference> tests) {
        // A JSONException leaves the entry unqueued with only a warning logged; each entry method
        // below follows the same pattern.
        try {
            JSONObject json = newEntry();
            json.put("", version);
            json.put("", new JSONArray(testIds));
            json.put("", toJson(tests));
            // A null type marks the entry as something other than an event, so no whitelist ever
            // drops it.
            add(null, json);
        } catch (JSONException e) {
            Log.warn(TAG, "", e);
        }
    }

    /** The tests the user is in, sent again when the device or app facts changed. */
    void a(Set<Long> testIds, List<VariantReference> tests) {
        try {
            JSONObject json = newEntry();
            json.put("", new JSONArray(testIds));
            json.put("", toJson(tests));
            add(null, json);
        } catch (JSONException e) {
            Log.warn(TAG, "", e);
        }
    }

    /** A participation in a test. */
    void a(VariantReference test) {
        try {
            JSONObject json = newEntry();
            json.put("", toJson(test));
            add(null, json);
        } catch (JSONException e) {
            Log.warn(TAG, "", e);
        }
    }

    /** The customer's user id was set. */
    void a(String userId) {
        try {
            JSONObject json = newEntry();
            json.put("", userId);
            add(null, json);
        } catch (JSONException e) {
            Log.warn(TAG, "", e);
        }
    }

    /** Properties were set. */
    void a(List<Attribute> properties) {
        addProperties(properties, true);
    }

    /** Properties were removed. */
    void b(List<Attribute> properties) {
        addProperties(properties, false);
    }

    private void addProperties(List<Attribute> properties, boolean set) {
        try {
            JSONObject json = newEntry();
            json.put("", set);
            JSONArray array = new JSONArray();
            for (Attribute property : properties) {
                array.put(property.toJson());
            }
            json.put("", array);
            add(null, json);
        } catch (JSONException e) {
            Log.warn(TAG, "", e);
        }
    }

    /** An event of the given type with its data. */
    void a(String name, EventData type, Map<String, Object> data) {
        synchronized (lock) {
            // The whitelist is read under the lock, but the lock is released before the JSON is
            // built; a whitelist applied in between is still enforced by its sweep, since the
            // entry carries its type.
            if (whitelist != null && !whitelist.contains(type)) {
                return;
            }
        }
        try {
            JSONObject json = newEntry();
            json.put("", type.getKey());
            json.put("", name);
            json.put("", JsonMaps.fromMap(data));
            // The type is stored with the entry so that a later whitelist can remove it.
            add(type, json);
        } catch (JSONException e) {
            Log.warn(TAG, "", e);
        }
    }

    /** The values of an attribute changed. */
    void a(String attributeName, Map<String, Object> values) {
        try {
            JSONObject json = newEntry();
            json.put("", attributeName);
            json.put("", JsonMaps.fromMap(values));
            add(null, json);
        } catch (JSONException e) {
            Log.warn(TAG, "", e);
        }
    }

    /** The queued entries, oldest first; the upload sends these. */
    List<JSONObject> a() {
        synchronized (lock) {
            // The list holds the queued objects themselves, not copies, because onEntriesPosted
            // removes entries by object identity.
            List<JSONObject> result = new ArrayList<JSONObject>(entries.size());
            for (Entry entry : entries) {
                result.add(entry.json);
            }
            return result;
        }
    }

    /** The upload of these entries went through: they are dropped (on the uploader's thread). */
    void a(List<JSONObject> posted, HttpURLConnection connection) {
        // Removal is queued behind earlier tasks rather than done at once, so it stays in order
        // with whitelist changes.
        post(new PostEntriesTask(this, posted, connection));
    }

    /** Whether entries wait for an upload. */
    boolean d() {
        synchronized (lock) {
            return !entries.isEmpty();
        }
    }

    /** Flush: waits until the tasks queued so far have run, at most 1 s. */
    void e() {
        CountDownLatch latch = new CountDownLatch(1);
        // Only the caller whose compareAndSet succeeds posts a countdown task, and callers
        // arriving while it is pending reuse that latch; e.g. two threads flushing at once queue
        // one task and both wait on the same latch.
        if (flushLatch.compareAndSet(null, latch)) {
            post(new LatchCountdownTask(this, latch));
        } else {
            latch = flushLatch.get();
            // The pending flush ended between the failed swap and this read, so there is nothing
            // left to wait for.
            if (latch == null) {
                return;
            }
        }
        // run is called directly, so this step happens on the caller's thread, not on the queue.
        new LatchResetTask(this, latch).run();
    }

    /** Stops: lets the queued tasks run (at most 1 s), then takes no more. The queued entries are kept. */
    void f() {
        e();
        // Tasks posted after shutdown are rejected, logged and dropped, so later whitelist or
        // removal calls have no effect; the entry-adding methods keep working because they do not
        // use the queue.
        queue.shutdown();
    }

    void onEntriesPosted(List posted, HttpURLConnection connection) {
        // An identity set matches only the exact objects that a() handed out; entries added during
        // the upload are different objects and stay, e.g. with 3 entries sent and 2 added
        // meanwhile, 2 remain.
        Set<Object> sent = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        sent.addAll(posted);
        synchronized (lock) {
            Iterator<Entry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                if (sent.contains(iterator.next().json)) {
                    iterator.remove();
                }
            }
        }
    }

    private void start() {
        Log.debug(TAG, "");
    }

    private void applyWhitelist(Set<EventData> permissions) {
        synchronized (lock) {
            // The permissions are copied, so the caller's later changes do not alter the
            // whitelist; null clears it, and then nothing is swept.
            whitelist = permissions != null ? new HashSet<EventData>(permissions) : null;
            if (whitelist == null) {
                return;
            }
            Iterator<Entry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                EventData type = iterator.next().type;
                // Untyped entries are never removed; only events whose type the new whitelist
                // lacks are.
                if (type != null && !whitelist.contains(type)) {
                    iterator.remove();
                }
            }
        }
    }

    /** Run first by each of the uploader's tasks. */
    private void beforeTask() {
        Trace.mark("");
    }

    private void post(Task task) {
        try {
            queue.execute(task);
        } catch (RejectedExecutionException e) {
            Log.debug(TAG, "", e);
        }
    }

    private JSONObject newEntry() throws JSONException {
        JSONObject json = new JSONObject();
        // Every entry starts with the current time from the runtime clock.
        json.put("", runtime.clock().now());
        return json;
    }

    private void add(EventData type, JSONObject json) {
        synchronized (lock) {
            entries.add(new Entry(type, json));
        }
    }

    private static JSONObject toJson(VariantReference test) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", test.getVariantId());
        json.put("", test.getCycle());
        json.put("", test.getPhase());
        return json;
    }

    private static JSONArray toJson(List<VariantReference> tests) throws JSONException {
        JSONArray array = new JSONArray();
        for (VariantReference test : tests) {
            array.put(toJson(test));
        }
        return array;
    }

    /**
     * These static bridges let the task classes reach the uploader's private members and state.
     */
    static void beforeTask(EventUploader uploader) {
        uploader.beforeTask();
    }

    static AtomicReference<CountDownLatch> flushLatchOf(EventUploader uploader) {
        return uploader.flushLatch;
    }

    static void start(EventUploader uploader) {
        uploader.start();
    }

    static void applyWhitelist(EventUploader uploader, Set whitelist) {
        uploader.applyWhitelist(whitelist);
    }

    static Object lockOf(EventUploader uploader) {
        return uploader.lock;
    }

    /** A queued entry and, for an event, its type (for the whitelist). */
    private static final class Entry {
        /**
         * Null for entries that are not events.
         */
        final EventData type;
        final JSONObject json;

        Entry(EventData type, JSONObject json) {
            this.type = type;
            this.json = json;
        }
    }

    /** Screens of the visual editing shown (or no longer shown). */
    void addScreens(List<Comparison> screens, boolean shown) {
        // Follows the same pattern as the other entry methods: a timestamped entry, left unqueued
        // if building its JSON throws.
        try {
            JSONObject json = newEntry();
            json.put("", shown);
            json.put("", Comparison.serialize(screens));
            add(null, json);
        } catch (JSONException e) {
            Log.warn(TAG, "", e);
        }
    }
}
