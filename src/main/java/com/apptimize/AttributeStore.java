/*
 * Keeps attributes in one in-memory map per scope and persists them as a single JSON setting of a
 * SettingsStore. The constructor creates every scope's map, registers the setting, then calls
 * start, whose load passes saved JSON through applyValue into the maps. Each write that really
 * changes a map calls requestSave, which hands off to the store's scheduleSave, and fetchValue
 * serialises the maps when the store asks for them. Map access is synchronized on this object, and
 * the map-returning readers hand out new maps rather than the live ones.
 */
package com.apptimize;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The attribute store: one map of attributes per {@link AttributeScope}, saved through a SettingsStore.
 */
class AttributeStore implements LifecycleHook {
    static final String TAG = AttributeStore.class.getSimpleName();

    // The scopes the app sets, in the order in which they override each other
    private static final AttributeScope[] APP_SCOPES = {
        AttributeScope.USER, AttributeScope.CUSTOMER_A, AttributeScope.CUSTOMER_F,
        AttributeScope.CUSTOMER_J, AttributeScope.CUSTOMER_K, AttributeScope.DEFAULT
    };
    // The scopes the SDK keeps itself
    private static final AttributeScope[] SDK_SCOPES = {AttributeScope.BUILT_IN, AttributeScope.PARTICIPATION};

    /**
     * Every scope gets its map in the constructor before load can run, so scopes.get never returns
     * null below.
     */
    private final Map<AttributeScope, Map<String, Object>> scopes = new EnumMap<>(AttributeScope.class);
    private final SettingsStore store;

    AttributeStore(TaskQueue queue, final RuntimeContext context) {
        for (AttributeScope scope : AttributeScope.values()) {
            scopes.put(scope, new HashMap<String, Object>());
        }
        store = new SettingsStore(this, queue, context);
        store.register(SettingsStore.objectStore, new StoredSetting<JSONObject>() {
            @Override
            public String getName() {
                return "";
            }

            @Override
            public JSONObject fetchValue() throws JSONException {
                return toJson();
            }

            @Override
            public void applyValue(JSONObject json) {
                // With no stored JSON, for example on a first run, every scope stays empty.
                if (json == null) {
                    return;
                }
                try {
                    load(json);
                } catch (JSONException ex) {
                    Log.error(TAG, "", ex);
                    context.getReporter().recordError(Status.FAILED, ex);
                }
            }
        });
        start();
    }

    /** Puts the values into the scope (a null value removes its key); true if the scope changed. */
    synchronized boolean a(AttributeScope scope, Map<String, Object> values) {
        // Null input does nothing and reports no change, so no save is scheduled.
        if (values == null) {
            return false;
        }
        Map<String, Object> attributes = scopes.get(scope);
        boolean changed = false;
        // Example: with scope {x=1} and values {x=1, y=null}, x is equal and y is absent, so
        // nothing changes and the call returns false. With values {x=2}, x is replaced, the call
        // returns true and a save is scheduled.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() == null) {
                if (attributes.containsKey(entry.getKey())) {
                    attributes.remove(entry.getKey());
                    changed = true;
                }
            } else if (!Equality.areEqual(attributes.get(entry.getKey()), entry.getValue())) {
                attributes.put(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        if (changed) {
            requestSave();
        }
        return changed;
    }

    synchronized Object a(AttributeScope scope, String key) {
        return scopes.get(scope).get(key);
    }

    /** Empties the scope. */
    synchronized void a(AttributeScope scope) {
        Map<String, Object> attributes = scopes.get(scope);
        // Clearing a scope that is already empty schedules no save.
        if (!attributes.isEmpty()) {
            attributes.clear();
            requestSave();
        }
    }

    /** Every scope: the scope's name (emptied) to a copy of its attributes. */
    synchronized Map<String, Object> a() {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<AttributeScope, Map<String, Object>> entry : scopes.entrySet()) {
            result.put("", new HashMap<>(entry.getValue()));
        }
        return result;
    }

    /** The attributes the app set, merged over its scopes. */
    synchronized Map<String, Object> f() {
        return merge(APP_SCOPES);
    }

    /** All attributes, the SDK's own and then the app's, merged. */
    synchronized Map<String, Object> g() {
        // SDK scopes go in first, so an app attribute with the same key replaces the SDK's value.
        Map<String, Object> result = merge(SDK_SCOPES);
        result.putAll(merge(APP_SCOPES));
        return result;
    }

    /** The attributes in force in the environment; one set serves every environment. */
    synchronized Map<String, Object> a(Environment environment) {
        return g();
    }

    synchronized Map<String, Object> b(AttributeScope scope) {
        // A read-only copy: later changes to the scope do not show in it, and callers cannot
        // change it.
        return Collections.unmodifiableMap(new HashMap<>(scopes.get(scope)));
    }

    /**
     * Later scopes overwrite earlier ones: with USER {k=1} and DEFAULT {k=2}, f gives {k=2},
     * because DEFAULT is last in APP_SCOPES. It is called only from synchronized methods.
     */
    private Map<String, Object> merge(AttributeScope[] order) {
        Map<String, Object> result = new HashMap<>();
        for (AttributeScope scope : order) {
            result.putAll(scopes.get(scope));
        }
        return result;
    }

    private synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<AttributeScope, Map<String, Object>> entry : scopes.entrySet()) {
            json.put("", JsonMaps.fromMap(entry.getValue()));
        }
        return json;
    }

    private synchronized void load(JSONObject json) throws JSONException {
        for (AttributeScope scope : AttributeScope.values()) {
            JSONObject attributes = json.optJSONObject("");
            if (attributes != null) {
                // putAll merges into what the scope already holds, so keys absent from the stored
                // JSON are kept.
                Map<String, Object> stored = JsonMaps.toMap(attributes);
                scopes.get(scope).putAll(stored);
            }
        }
    }

    @Override
    public synchronized long getVersion() {
        // Re-enters the same lock through a() and checksums that snapshot rather than the live
        // maps.
        return CryptoUtil.mapChecksum(a());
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
