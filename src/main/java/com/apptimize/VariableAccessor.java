/*
 * Static getters that read an ApptimizeVar's fields directly, so other SDK classes reach them
 * without public accessors. getValue returns the default in JSON form.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The SDK's access to the fields of an ApptimizeVar.
 */
final class VariableAccessor {
    private VariableAccessor() {
    }

    static Object getDefaultValue(ApptimizeVar<?> variable) {
        return variable.defaultValue;
    }

    /** The key the config gives the variable's value under. */
    static String getKey(ApptimizeVar<?> variable) {
        return variable.key;
    }

    static String getType(ApptimizeVar<?> variable) {
        return variable.type;
    }

    /** The hash a string value of the config must carry, or null for none. */
    static String getHash(ApptimizeVar<?> variable) {
        return variable.hash;
    }

    static String getName(ApptimizeVar<?> variable) {
        return variable.name;
    }

    /** The declared (default) value in its JSON form. */
    static Object getValue(ApptimizeVar<?> variable) {
        // A null default comes back as JSONObject.NULL, not null, and collections, maps and arrays
        // become JSON types.
        return JSONObject.wrap(variable.defaultValue);
    }
}
