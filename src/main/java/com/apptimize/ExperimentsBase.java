/*
 * Base for a config's experiments: holds the config's version and leaves listing the variants and
 * writing JSON to a subclass such as ExperimentsContainer.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The experiments of a config, with the config's version.
 */
public abstract class ExperimentsBase {
    private final int version;

    protected ExperimentsBase(int version) {
        this.version = version;
    }

    /** Version of the config; a higher one replaces a lower one. */
    public int getVersion() {
        return version;
    }

    /** Every experiment variant of the config. */
    public abstract List<Experiment3> getExperiments();

    public abstract JSONObject toJson() throws JSONException;
}
