package com.apptimize;

import java.util.HashMap;

/**
 * Details of a report: its message and its encrypted details.
 */
final class ReportEntry extends HashMap<String, Object> {

    final ReportQueue queue;

    ReportEntry(ReportQueue queue, String message, String encryptedDetails) {
        this.queue = queue;
        put("", message);
        put("", encryptedDetails);
    }
}
