/*
 * Lets the setting store read and restore EventRecorder's lastTimestamp: fetchValue reports the
 * recorder's current value, and applyValue writes a stored value back.
 */
package com.apptimize;

/**
 * The setting that keeps the version of the last state EventRecorder applied after an upload.
 */
class LoadHandler extends StoredSetting<Long> {

    final EventRecorder recorder;

    LoadHandler(EventRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public Long fetchValue() {
        return recorder.getLastTimestamp();
    }

    @Override
    public void applyValue(Long value) {
        // A missing stored value leaves the recorder's timestamp unchanged.
        if (value == null) {
            return;
        }
        // Locking on the recorder keeps this write from interleaving with any code that
        // synchronizes on the same recorder.
        synchronized (recorder) {
            recorder.lastTimestamp = value;
        }
    }
}
