/*
 * Holds one screen capture's image bytes, bounds and scale for a DashboardSender. A capture starts
 * not ready at scale 1.0, and the shared static enabled flag starts false.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ScreenCapture {

    public static boolean enabled = false;

    public ByteArrayOutputStream imageBytes;
    public Rect bounds;
    public boolean ready;
    public double scale;
    final DashboardSender experiment2;

    public ScreenCapture(DashboardSender experiment) {
        super();
        this.experiment2 = experiment;
        this.ready = false;
        this.scale = 1.0;
    }
}
