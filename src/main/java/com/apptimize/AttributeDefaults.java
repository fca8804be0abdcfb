/*
 * Holds one static default string; every call to getDefaultValue returns that same shared value.
 */
package com.apptimize;

/**
 * The default value that DefaultAttributes gives each of its attributes.
 */
final class AttributeDefaults {

    private static String defaultValue = "";

    private AttributeDefaults() {
    }

    static String getDefaultValue() {
        return defaultValue;
    }
}
