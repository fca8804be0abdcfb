package com.apptimize;

/**
 * A stage that a config passes before it is evaluated. Each stage calls {@code next} when it is done,
 * at once or later from another thread.
 */
interface ConfigStage {
    /** A new config has arrived and is about to be applied. */
    void beforeNewConfig(ExperimentsBase config, Task next);

    /** The current config is about to be evaluated again. */
    void beforeReevaluation(ExperimentsBase config, Task next);
}
