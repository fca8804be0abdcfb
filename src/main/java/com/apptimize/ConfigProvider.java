/*
 * Supplies the current ExperimentState to callers through a single accessor.
 */
package com.apptimize;

public interface ConfigProvider {
    ExperimentState getConfig();
}
