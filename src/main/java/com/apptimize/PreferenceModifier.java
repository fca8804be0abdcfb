/*
 * Callback that is given the preferences to read and an editor to stage changes in.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Reads or edits the SDK's preferences; SdkPreferences runs it.
 */
interface PreferenceModifier {
    void modify(SharedPreferences preferences, SharedPreferences.Editor editor);
}
