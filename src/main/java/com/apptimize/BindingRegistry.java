/*
 * Keeps the list of property bindings and, once a HookConfig is attached, hooks each binding's
 * methods with one shared callback. When a hooked method runs on a view, the callback reports
 * every applicable binding that lists that method to the HookConfig. Writes made through
 * applyValue set a flag, so the callback ignores them.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The view properties the SDK can read and write, registered by the binding modules.
 */
public class BindingRegistry {
    static final String logTag = BindingRegistry.class.getSimpleName();

    private final List<BindingFactory<?, ?, ?>> bindings = new ArrayList<BindingFactory<?, ?, ?>>();
    private HookConfig hookConfig;
    // true while the SDK itself writes a property, so that the write is not taken for the app's
    private boolean applying;

    // a setter of a registered property was called: its node hears of it
    private final MethodCallback setterCallback = new MethodCallback() {
        @Override
        public void invoke(Method method, Object target, Object[] args) {
            onSetterCalled(method, target);
        }
    };

    public BindingRegistry() {
    }

    /** Routes the calls of every property setter to the nodes of the views, through the hook config. */
    public synchronized void attach(HookConfig hookConfig) {
        this.hookConfig = hookConfig;
        for (BindingFactory<?, ?, ?> binding : bindings) {
            hook(binding);
        }
    }

    public synchronized void register(BindingFactory<?, ?, ?> binding) {
        bindings.add(binding);
        // Bindings registered before attach are hooked there; those registered after it are hooked
        // at once.
        if (hookConfig != null) {
            hook(binding);
        }
    }

    private void hook(BindingFactory<?, ?, ?> binding) {
        for (Method method : binding.getMethods()) {
            HookController.addListenerUnlessRegistered(method, setterCallback);
        }
    }

    private void onSetterCalled(Method method, Object target) {
        // The callback is ignored while the SDK writes through applyValue, before attach, and for
        // targets that are not views.
        if (applying || hookConfig == null || !(target instanceof View)) {
            return;
        }
        View view = (View) target;
        for (BindingFactory<?, ?, ?> binding : bindingsFor(view)) {
            // A view can match several bindings, and each one that lists the called method is
            // reported.
            if (binding.getMethods().contains(method)) {
                hookConfig.onMethodHooked(view, binding, method);
            }
        }
    }

    /** Sets a property as the SDK's own change (not reported as the app's value). */
    void applyValue(BindingFactory<?, ?, ?> binding, View view, Object value) throws BindingException {
        // Restoring the earlier flag, rather than false, keeps an outer applyValue's flag set when
        // calls nest. The finally block restores it even if the write throws.
        boolean wasApplying = applying;
        applying = true;
        try {
            binding.setValue(view, value);
        } finally {
            applying = wasApplying;
        }
    }

    private synchronized List<BindingFactory<?, ?, ?>> bindingsFor(View view) {
        // A new list built under the lock, so callers can iterate it without holding the lock
        // while registrations continue.
        List<BindingFactory<?, ?, ?>> result = new ArrayList<BindingFactory<?, ?, ?>>();
        for (BindingFactory<?, ?, ?> binding : bindings) {
            if (binding.appliesTo(view)) {
                result.add(binding);
            }
        }
        return result;
    }

    /** Each property of the view, as its key's JSON (name and value). */
    public JSONArray describeBindings(View view) throws JSONException {
        JSONArray array = new JSONArray();
        for (BindingFactory<?, ?, ?> binding : bindingsFor(view)) {
            try {
                array.put(binding.describe(view));
            } catch (BindingException e) {
                Log.warn(logTag, binding.getName(), e);
            }
        }
        return array;
    }

    /**
     * Returns the first applicable binding with that name in registration order, or null when none
     * matches.
     */
    public BindingFactory findBinding(View view, String name) {
        for (BindingFactory<?, ?, ?> binding : bindingsFor(view)) {
            if (binding.getName().equals(name)) {
                return binding;
            }
        }
        return null;
    }
}
