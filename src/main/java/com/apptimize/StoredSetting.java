/*
 * A named setting that can fetch its value, which may fail with a JSONException, and apply one;
 * settings are required unless a subclass overrides isOptional.
 */
package com.apptimize;

import org.json.JSONException;

public abstract class StoredSetting<V>
{
    public abstract String getName();

    public abstract V fetchValue() throws JSONException;

    public abstract void applyValue(V v);

    public boolean isOptional() {
        return false;
    }
}
