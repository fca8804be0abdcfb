package com.apptimize;

import android.content.SharedPreferences;

class PreferencesClearer implements PreferenceAction {

    final ComponentRegistry registry;

    PreferencesClearer(ComponentRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void clear(SharedPreferences current, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
