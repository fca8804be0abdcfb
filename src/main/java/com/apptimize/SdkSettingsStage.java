/*
 * Passes straight through both stages: each hook runs the next task at once, on the calling
 * thread, and does not use the config.
 */
package com.apptimize;

/**
 * The server settings' stage before a config is evaluated. The settings need nothing before the evaluation:
 * they are taken from its result ({@link SdkSettingsHolder#applyCollected}), so both entries go straight on.
 */
class SdkSettingsStage implements ConfigStage {
    SdkSettingsStage(SdkSettingsHolder settings) {
    }

    @Override
    public void beforeNewConfig(ExperimentsBase config, Task next) {
        next.run();
    }

    @Override
    public void beforeReevaluation(ExperimentsBase config, Task next) {
        next.run();
    }
}
