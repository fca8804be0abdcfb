/*
 * A map that remembers a single label and stores the value under that label as its key; initialize
 * sets both the label and the entry.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * A labelled value of ReportQueue.
 */
final class LabelState extends HashMap<String, Object> {

    String label;

    // Neither argument is used.
    LabelState(ReportQueue queue, Object unused) {
    }

    void initialize(Object value, String label) {
        this.label = label;
        put(label, value);
    }
}
