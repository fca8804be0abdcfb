/*
 * An immutable pair of a file's modification date and its text, as CacheFiles reads them.
 */
package com.apptimize;

import java.util.Date;

/**
 * A marker file's content and the time it was written.
 */
final class CacheEntry {
    private final Date date;
    private final String value;

    CacheEntry(Date date, String value) {
        this.date = date;
        this.value = value;
    }

    Date getDate() {
        return date;
    }

    String getValue() {
        return value;
    }
}
