/*
 * Caches one TrackedView and one list of Comparison values per key, kept together in a single
 * entry. Setting either one creates the entry on first use; reads return null when the key has no
 * entry or that slot was never set. Every public method locks on the cache instance. When weak is
 * set, a WeakHashMap holds the entries, so an entry can vanish once its key is no longer strongly
 * reachable elsewhere.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class KeyedCache<K> {
    private final Map<K, CacheEntry> entries;

    public KeyedCache(boolean weak) {
        if (weak) {
            this.entries = new WeakHashMap();
        } else {
            this.entries = new HashMap();
        }

    }

    public synchronized TrackedView getValue(K context) {
        CacheEntry entry = this.entries.get(context);
        return entry != null ? entry.getValue() : null;
    }

    public synchronized void putValue(K context, TrackedView value) {
        entryFor(context).value = value;
    }

    public synchronized List<Comparison> getValues(K context) {
        CacheEntry entry = this.entries.get(context);
        return entry != null ? entry.getValues() : null;
    }

    public synchronized void putValues(K context, List<Comparison> values) {
        entryFor(context).values = values;
    }

    public synchronized void remove(K context) {
        this.entries.remove(context);
    }

    public synchronized Collection<TrackedView> getAllValues() {
        Collection<TrackedView> values = new ArrayList();

        // Entries that hold only a Comparison list are skipped, and each call returns a new list.
        for (CacheEntry entry : this.entries.values()) {
            if (entry.getValue() != null) {
                values.add(entry.getValue());
            }
        }

        return values;
    }

    public synchronized Set<K> getKeys() {
        // Returns the map's live key set, not a copy, so it reflects later puts and removals.
        return this.entries.keySet();
    }

    // The entry of the key; a new one when it has none, so that its view and its screens are kept together.
    private CacheEntry entryFor(K context) {
        CacheEntry entry = this.entries.get(context);
        if (entry == null) {
            entry = new CacheEntry();
            this.entries.put(context, entry);
        }
        return entry;
    }

    private static final class CacheEntry {
        TrackedView value;
        List<Comparison> values;

        TrackedView getValue() {
            return value;
        }

        List<Comparison> getValues() {
            return values;
        }
    }
}
