/*
 * Defers a task: when run, it hands the wrapped task to the UiDispatcher's execute instead of
 * running it directly.
 */
package com.apptimize;

class RunnableWrapper extends Task {
    @Override
    public void run() {
        this.outer.execute(runnable);
    }

    final Task runnable;

    RunnableWrapper(UiDispatcher hookFactory, Task runnable) {
        this.outer = hookFactory;
        this.runnable = runnable;
    }

    final UiDispatcher outer;
}
