package com.apptimize;

import android.content.SharedPreferences;

class PreferencesClearer implements PreferenceModifier {

    final ComponentRegistry registry;

    PreferencesClearer(ComponentRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void modify(SharedPreferences current, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
