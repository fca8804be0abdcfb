package com.apptimize;

class ReloadTask extends Task {
	ReloadTask(ScreenTracker viewTracker2) {
		this.outer = viewTracker2;
	}

	public void run() {
		outer.onAppResumed();
	}

	final ScreenTracker outer;
}
