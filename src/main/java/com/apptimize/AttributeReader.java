/*
 * Ties a reader to a settings store by registering a ResponseTask that holds this reader. The
 * constructor never sets result, so it stays null until something else assigns it.
 */
package com.apptimize;

import java.util.Map;

/**
 * Reads the attributes kept in the settings store by an earlier version of the SDK. The setting is optional: it is read
 * at load and removed at the next save. result stays null when nothing was stored.
 */
class AttributeReader {
    static final String TAG = AttributeReader.class.getSimpleName();

    Map<String, Object> result;

    AttributeReader(SettingsStore settings) {
        settings.register(SettingsStore.objectStore, new ResponseTask(this));
    }
}
