/*
 * Builds the report details of a failed save as a map: the entry's task name and the exception's
 * text.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Details of a setting that could not be saved: its name and the error.
 */
final class SettingSaveErrorDetails extends HashMap<String, Object> {

    SettingSaveErrorDetails(SettingsStore store, SettingsStore.SettingEntry<?> entry, JSONException exception) {
        put("", entry.task.getName());
        // String.valueOf gives the exception's toString, or "null" for a null exception.
        put("", String.valueOf(exception));
    }
}
