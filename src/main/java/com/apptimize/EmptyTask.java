/*
 * A task whose run does nothing, holding only the TaskBatcher that created it.
 */
package com.apptimize;

class EmptyTask extends Task {
	EmptyTask(TaskBatcher batcher) {
		this.outer = batcher;
	}

	public void run() {
	}

	final TaskBatcher outer;
}
