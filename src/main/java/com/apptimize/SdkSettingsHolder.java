/*
 * Keeps the current SdkSettings under the object's lock and mirrors every change into the static
 * SdkSettings.current; f() reads the field under that lock.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * The server's settings for the SDK, as the evaluated config gives them; {@link SdkSettings#current} follows them.
 */
class SdkSettingsHolder {
    static final String TAG = SdkSettingsHolder.class.getSimpleName();

    private SdkSettings settings;

    SdkSettingsHolder(SdkSettings initial) {
        // A null initial value falls back to DEFAULT, so the field and the static copy start equal
        // and non-null.
        settings = initial != null ? initial : SdkSettings.DEFAULT;
        SdkSettings.current = settings;
    }

    synchronized SdkSettings f() {
        return settings;
    }

    /** Takes the settings an evaluation collected (the last one counts); with none, the defaults apply. */
    synchronized void applyCollected(List<?> values) {
        SdkSettings next = SdkSettings.DEFAULT;
        if (values != null) {
            for (Object value : values) {
                // Values of other types are skipped, and each match overwrites the previous one.
                // For example, [a JSON object, a string, some settings] ends with those settings.
                if (value instanceof SdkSettings) {
                    next = (SdkSettings) value;
                } else if (value instanceof JSONObject) {
                    next = SdkSettings.fromJson((JSONObject) value);
                }
            }
        }
        // Only a real change is logged and published; equal settings leave both the field and the
        // static copy untouched.
        if (!next.equals(settings)) {
            Log.debug(TAG, "");
            settings = next;
            SdkSettings.current = next;
        }
    }
}
