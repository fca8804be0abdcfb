/*
 * Enum whose constants each pair a sent key with a metric-name prefix; both are fixed when the
 * constant is created and read through the getters.
 */
package com.apptimize;

/**
 * The kinds of tracked events, each also the permission to track it that the server settings grant
 * (SdkSettings.getPermissions). Keys and prefixes came from the string table, which is emptied.
 */
public enum EventData {
    a("", ""),
    b("", ""),
    c("", ""),
    e("", ""),
    g("", ""),
    h("", ""),
    i("", ""),
    j("", ""),
    k("", ""),
    l("", ""),
    o("", "");

    /**
     * Final String fields set once per constant, so the values never change and the constants can
     * be shared across threads.
     */
    private final String key;
    private final String v3Prefix;

    EventData(String key, String v3Prefix) {
        this.key = key;
        this.v3Prefix = v3Prefix;
    }

    /** The name the kind is sent under. */
    public String getKey() {
        return key;
    }

    /** The prefix of the metric name this kind of event is counted under. */
    public String getV3Prefix() {
        return v3Prefix;
    }
}
