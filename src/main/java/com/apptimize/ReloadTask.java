package com.apptimize;

class ReloadTask extends Task {
	ReloadTask(ViewTracker2 viewTracker2) {
		this.outer = viewTracker2;
	}

	public void run() {
		outer.onAppResumed();
	}

	final ViewTracker2 outer;
}
