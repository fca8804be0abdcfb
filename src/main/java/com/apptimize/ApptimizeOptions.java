/*
 * Mutable holder for the device name, log level and dashboard address the app sets before setup.
 * setup uses a fresh empty instance when given null, and the whole object is passed on to the
 * engine.
 */
package com.apptimize;

/**
 * Options an app passes to the SDK's setup.
 */
public class ApptimizeOptions {
    /**
     * setup maps a chosen level through Log.priorityOf into the SDK's global log level.
     */
    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * Read during setup by DeviceUtils.getDeviceNameOrDefault, together with the app key.
     */
    private String deviceName;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    private LogLevel logLevel;
    private String dashboardUrl;

    /** The lowest level the SDK logs at; null keeps the SDK's default. */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /** The address of the dashboard to connect to (a WebSocket URL); null for no dashboard connection. */
    public String getDashboardUrl() {
        return dashboardUrl;
    }

    public void setDashboardUrl(String dashboardUrl) {
        this.dashboardUrl = dashboardUrl;
    }
}
