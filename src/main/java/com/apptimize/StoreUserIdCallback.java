/*
 * A PreferenceModifier that writes the given user id into the editor; it neither reads the
 * preferences nor commits the edit itself.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Puts the user id into the preferences.
 */
class StoreUserIdCallback implements PreferenceModifier {
    final String userId;

    StoreUserIdCallback(String userId) {
        this.userId = userId;
    }

    @Override
    public void modify(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.putString("", userId);
    }
}
