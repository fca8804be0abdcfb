package com.apptimize;

import java.util.Map;

/**
 * The attributes that have a default value, each mapped to it.
 */
final class AttributeDefaults {

    private static String defaultValue = "";

    static final Map<String, String> defaults = new DefaultAttributes();

    private AttributeDefaults() {
    }

    static String _access$000() {
        return defaultValue;
    }
}
