/*
 * A PreferenceModifier that only reads: it copies the stored user id into the AtomicReference and
 * leaves the editor untouched.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the stored user id from the preferences into the reference.
 */
class StoredValueCallback implements PreferenceModifier {
    final AtomicReference<String> value;

    StoredValueCallback(AtomicReference<String> value) {
        this.value = value;
    }

    @Override
    public void modify(SharedPreferences preferences, SharedPreferences.Editor editor) {
        // The default of null is what lands in the reference when nothing is stored, so readers
        // must expect null.
        value.set(preferences.getString("", null));
    }
}
