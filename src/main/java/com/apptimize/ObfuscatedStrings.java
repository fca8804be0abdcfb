package com.apptimize;

/**
 * String tables of the obfuscated classes. Their contents were emptied: each entry is "".
 */
final class ObfuscatedStrings {
    private ObfuscatedStrings() {
    }

    private static String[] empty(int count) {
        String[] strings = new String[count];
        java.util.Arrays.fill(strings, "");
        return strings;
    }

    static String[] _SettingsStore_java() {
        return empty(3);
    }

    static String[] _StringAttribute_java() {
        return empty(2);
    }

    static String[] _IntAttribute_java() {
        return empty(2);
    }

    static String[] _DoubleAttribute_java() {
        return empty(2);
    }

    static String[] _ProxyHandler_java() {
        return empty(4);
    }
}
