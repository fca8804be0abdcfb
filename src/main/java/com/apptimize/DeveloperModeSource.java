package com.apptimize;

/**
 * Developer mode check backed by a flag given at construction and a runtime check.
 */
final class DeveloperModeSource implements DeveloperModeCheck {

    private final boolean mightBeDeveloperMode;

    DeveloperModeSource(boolean mightBeDeveloperMode) {
        this.mightBeDeveloperMode = mightBeDeveloperMode;
    }

    @Override
    public boolean isRuntimeDeveloperMode() {
        return HookController.isRestrictedDevice();
    }

    @Override
    public boolean isDeveloperMode() {
        return mightBeDeveloperMode;
    }
}
