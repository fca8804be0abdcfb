/*
 * Preference modifier that removes every key through the editor, ignoring the current values.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PreferencesClearer implements PreferenceModifier {

    final SdkPreferences registry;

    PreferencesClearer(SdkPreferences registry) {
        this.registry = registry;
    }

    @Override
    public void modify(SharedPreferences current, SharedPreferences.Editor editor) {
        // clear() only marks keys for removal; nothing changes until the editor is committed or
        // applied.
        editor.clear();
    }
}
