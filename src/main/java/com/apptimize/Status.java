/*
 * Names the kinds of diagnostics that ReportQueue records, each with a name used in reports.
 */
package com.apptimize;

/**
 * Kinds of SDK diagnostics reported through ReportQueue.
 */
enum Status {
    ERROR,
    FAILED,
    RESET,
    REPORT,
    VARIABLE_MISMATCH,
    CLASS_MISSING,
    WRONG_PROCESS,
    STORAGE_LOCK_FAILED,
    REMOTE_CHANGE,
    EMPTY_REQUEST_BODY,
    UNEXPECTED_CERTIFICATE,
    CACHE_ENTRY,
    SUPPRESSED;

    /** The status's name in reports: a string the code's table would hold, emptied. */
    String getName() {
        return "";
    }
}
