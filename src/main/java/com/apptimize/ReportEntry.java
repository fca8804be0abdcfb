/*
 * A map filled at construction with the message and the encrypted details under fixed keys.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Details of a report: its message and its encrypted details.
 */
final class ReportEntry extends HashMap<String, Object> {

    ReportEntry(ReportQueue queue, String message, String encryptedDetails) {
        put("", message);
        put("", encryptedDetails);
    }
}
