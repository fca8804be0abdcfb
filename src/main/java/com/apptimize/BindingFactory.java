/*
 * Ties a property name to an accessor that reads and writes the property on matching views, and to
 * a converter for its JSON form. Reads and writes first check the view against the accessor's
 * value type and convert at the JSON boundary. After a write, the new value is replayed to the
 * hook listeners of the property's methods.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named, typed view property: its accessor reads and writes the view's value (V) on views of class W,
 * its converter turns that value into its JSON form (J), and its key describes it.
 */
public class BindingFactory<J, V, W> {
    private final String name;
    private final TypedValueKey<J> key;
    private final TypeConverter<J, V> converter;
    private final Accessor<V, W> accessor;

    private BindingFactory(String name, TypedValueKey<J> key, TypeConverter<J, V> converter, Accessor<V, W> accessor) {
        this.name = name;
        this.key = key;
        this.converter = converter;
        this.accessor = accessor;
    }

    public static <J, V, W> BindingFactory<J, V, W> create(String name, TypedValueKey<J> key, TypeConverter<J, V> converter, Accessor<V, W> accessor) {
        return new BindingFactory<J, V, W>(name, key, converter, accessor);
    }

    public String getName() {
        return name;
    }

    /** Whether the view carries this property. */
    boolean appliesTo(View view) {
        // The accessor's value type is the view class W, so any instance of it matches, subclasses
        // included.
        return accessor.getValueType().isInstance(view);
    }

    private W target(View view) throws BindingException {
        if (!appliesTo(view)) {
            throw new BindingException(view.getClass().getName());
        }
        return accessor.getValueType().cast(view);
    }

    /** The property's value on the view, in its JSON form (JSON null when the view has none). */
    public Object getValue(View view) throws BindingException, JSONException {
        V value = accessor.getValue(target(view));
        // A null from the accessor becomes JSONObject.NULL, so the converter never sees null.
        return value == null ? JSONObject.NULL : converter.toJson(value);
    }

    /** Sets the property from its JSON form; the call is reported to the listeners of the setter. */
    public void setValue(View view, Object json) throws BindingException {
        W target = target(view);
        V value;
        try {
            // Null and JSONObject.NULL both become a null value. Anything else must be of the
            // converter's JSON type; a wrong type raises ClassCastException, which is rewrapped
            // below.
            value = json == null || json == JSONObject.NULL ? null : converter.fromJson(converter.getJsonType().cast(json));
        } catch (JSONException e) {
            throw new BindingException(e);
        } catch (ClassCastException e) {
            throw new BindingException(e);
        }
        accessor.setValue(target, value);
        // Runs after the write and passes the new value as the single argument, so listeners see
        // it as a call of that method on the view.
        for (Method method : getMethods()) {
            HookController.dispatch(method, view, new Object[]{value}, null);
        }
    }

    /** The key's JSON of this property on the view. */
    @SuppressWarnings("unchecked")
    JSONObject describe(View view) throws BindingException, JSONException {
        return key.toJson(name, (J) getValue(view));
    }

    /** The setter methods whose calls change this property. */
    public List<Method> getMethods() {
        List<Method> methods = new ArrayList<Method>();
        try {
            // A NoSuchMethodException is logged and yields an empty list, so the property then has
            // no hooked methods.
            methods.add(accessor.getGetterMethod());
        } catch (NoSuchMethodException e) {
            Log.debug(BindingRegistry.logTag, name, e);
        }
        return methods;
    }
}
