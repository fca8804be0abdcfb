/*
 * A task that calls onAppResumed on its ScreenTracker when run.
 */
package com.apptimize;

class ReloadTask extends Task {
	ReloadTask(ScreenTracker screenTracker) {
		this.outer = screenTracker;
	}

	public void run() {
		outer.onAppResumed();
	}

	final ScreenTracker outer;
}
