package com.apptimize;

/**
 * One step of the stages the current config passes before it is evaluated again: the head stage gets the config,
 * and the rest follow when it is done; after the last one the task runs.
 */
class fu extends Task {
    private final hd<a9> observers;
    private final Task task;
    private final ExperimentsBase base;

    fu(hd<a9> observers, Task task, ExperimentsBase base) {
        this.observers = observers;
        this.task = task;
        this.base = base;
    }

    @Override
    public void run() {
        if (observers.isEmpty()) {
            task.run();
            return;
        }
        final a9 observer = observers.head();
        final Task next = p0.access$300(base, observers.tail(), task);
        if (observer == null) {
            next.run();
            return;
        }
        observer.b(base, next);
    }
}
