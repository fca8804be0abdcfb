/*
 * Static factories of fixed-size string arrays; each call builds a new array, so one caller's
 * changes never reach another.
 */
package com.apptimize;

/**
 * The string tables of SettingsStore, StringAttribute, IntAttribute, DoubleAttribute and ProxyHandler; each
 * entry is "".
 */
final class StringTables {
    private StringTables() {
    }

    private static String[] empty(int count) {
        String[] strings = new String[count];
        java.util.Arrays.fill(strings, "");
        return strings;
    }

    static String[] settingsStore() {
        // Three entries here, two for each attribute table, four for ProxyHandler.
        return empty(3);
    }

    static String[] stringAttribute() {
        return empty(2);
    }

    static String[] intAttribute() {
        return empty(2);
    }

    static String[] doubleAttribute() {
        return empty(2);
    }

    static String[] proxyHandler() {
        return empty(4);
    }
}
