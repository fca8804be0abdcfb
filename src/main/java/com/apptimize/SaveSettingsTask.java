/*
 * A task that, when run, saves the settings store it was built with.
 */
package com.apptimize;

final class SaveSettingsTask extends Task {

    final SettingsStore store;

    SaveSettingsTask(SettingsStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        store.save();
    }
}
