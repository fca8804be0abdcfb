/*
 * Uploads one screenshot when run, passing the activity, bitmap and view hierarchy to
 * DashboardSender.uploadScreenshotInternal with false as the last argument, without sending any
 * metadata first.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ScreenshotTask extends Task {
	ScreenshotTask(DashboardSender sender, Activity activity, Bitmap bitmap, JSONArray jsonArray) {
		this.outer = sender;
		this.activity = activity;
		this.shotBitmap = bitmap;
		this.viewHierarchy = jsonArray;
	}

	public void run() {
		outer.uploadScreenshotInternal(activity, shotBitmap, viewHierarchy, false);
	}

	final Activity activity;
	final Bitmap shotBitmap;
	final JSONArray viewHierarchy;
	final DashboardSender outer;
}
