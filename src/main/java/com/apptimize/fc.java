package com.apptimize;

/**
 * Tells p0's listeners that the evaluated config changed.
 */
class fc extends Task {
    private final p0 manager;
    private final ConfigSnapshot before;
    private final ConfigSnapshot after;
    private final s7 kind;

    fc(p0 manager, ConfigSnapshot before, ConfigSnapshot after, s7 kind) {
        this.manager = manager;
        this.before = before;
        this.after = after;
        this.kind = kind;
    }

    @Override
    public void run() {
        for (h1 listener : manager.f) {
            listener.onSnapshotChanged(before, after, kind);
            if (RuntimeState.stopLoops) {
                break;
            }
        }
    }
}
