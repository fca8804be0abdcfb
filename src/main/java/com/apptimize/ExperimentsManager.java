/*
 * Builds the list of experiments-processed listeners once, at construction, starting with a
 * ProcessedExperimentsListener that is given this manager. Callers get only a read-only view of
 * that list, so they cannot add or remove listeners.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Owns the experiments-processed listeners that the DataStore starts with.
 */
class ExperimentsManager {
    private final List<Apptimize.OnExperimentsProcessedListener> processedListeners = new ArrayList<>();

    ExperimentsManager() {
        processedListeners.add(new ProcessedExperimentsListener(this));
    }

    /** The listeners to hand to the DataStore's constructor. */
    List<Apptimize.OnExperimentsProcessedListener> getProcessedListeners() {
        return Collections.unmodifiableList(processedListeners);
    }
}
