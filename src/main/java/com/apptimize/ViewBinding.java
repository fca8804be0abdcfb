/*
 * Applies one ViewChange to one view. It finds the binding for the change's property in the
 * registry and records the view's current value in the shared overrides map the first time that
 * binding is touched. It then sets the new value through the registry.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

/**
 * Sets the changes of a layout on one view, through the view's bindings. The value the view had before
 * its first change goes into the overrides, so that it can be put back.
 */
class ViewBinding {
    private static final String TAG = ViewBinding.class.getSimpleName();

    private final BindingRegistry registry;
    private final View view;
    private final Map<BindingFactory<?, ?, ?>, Object> overrides;

    ViewBinding(BindingRegistry registry, View view, Map<BindingFactory<?, ?, ?>, Object> overrides) {
        this.registry = registry;
        this.view = view;
        this.overrides = overrides;
    }

    /** Sets the change on the view; false when the view has no such property or it cannot be set. */
    boolean apply(ViewChange change) {
        BindingFactory<?, ?, ?> binding = registry.findBinding(view, change.getProperty());
        if (binding == null) {
            Log.warn(TAG, change.getProperty() + view.getClass().getName());
            return false;
        }
        try {
            // Only the first change per binding records a value, so later changes keep the value
            // from before any change.
            if (!overrides.containsKey(binding)) {
                overrides.put(binding, binding.getValue(view));
            }
            registry.applyValue(binding, view, change.getValue());
            return true;
        } catch (BindingException e) {
            Log.error(TAG, binding.getName(), e);
        } catch (JSONException e) {
            Log.error(TAG, binding.getName(), e);
        }
        // Both failure kinds end here; an override recorded before applyValue threw stays in the
        // map.
        return false;
    }
}
