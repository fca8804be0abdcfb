/*
 * Static helper that joins the SDK level and device manufacturer and model anew on each call.
 */
package com.apptimize;

/**
 * The platform part of the requests' user agent: Android level and device.
 */
final class AppInfoHelper {
    private AppInfoHelper() {
    }

    static String platformDescription() {
        return "" + DeviceUtils.getSdkVersion() + "" + DeviceUtils.getDeviceManufacturerModel();
    }
}
