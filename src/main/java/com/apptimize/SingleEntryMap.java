/*
 * HashMap holding one entry that maps the given name to the given value, with the store, name and
 * value also kept as fields.
 */
package com.apptimize;

import java.util.HashMap;

class SingleEntryMap extends HashMap<String, Object> {
    final DataStore dataStore;
    final String name;
    final Object value;
    SingleEntryMap(DataStore dataStore, String name, Object value) {
        this.dataStore = dataStore;
        this.name = name;
        this.value = value;
        this.put(name, value);
    }
}
