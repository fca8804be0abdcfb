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

    public synchronized CachedValue getValue(K context) {
        CacheEntry entry = (CacheEntry)this.entries.get(context);
        return entry != null ? entry.getValue() : null;
    }

    public synchronized void putValue(K context, CachedValue value) {
        this.entries.put(context, CacheEntry.ofValue(value));
    }

    public synchronized List<Comparison> getValues(K context) {
        CacheEntry entry = (CacheEntry)this.entries.get(context);
        return entry != null ? entry.getValues() : null;
    }

    public synchronized void putValues(K context, List<Comparison> values) {
        this.entries.put(context, CacheEntry.ofValues(values));
    }

    public synchronized void remove(K context) {
        this.entries.remove(context);
    }

    public synchronized Collection<CachedValue> getAllValues() {
        Collection<CachedValue> values = new ArrayList();

        for (CacheEntry entry : this.entries.values()) {
            if (entry.getValue() != null) {
                values.add(entry.getValue());
            }
        }

        return values;
    }

    public synchronized Set<K> getKeys() {
        return this.entries.keySet();
    }
}
