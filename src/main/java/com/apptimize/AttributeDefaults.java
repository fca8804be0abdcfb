package com.apptimize;

/**
 * The default value that DefaultAttributes gives each of its attributes.
 */
final class AttributeDefaults {

    private static String defaultValue = "";

    private AttributeDefaults() {
    }

    static String _access$000() {
        return defaultValue;
    }
}
