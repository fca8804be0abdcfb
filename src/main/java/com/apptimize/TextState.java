/*
 * A one-entry map of details holding the given text.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Details of a reported text.
 */
final class TextState extends HashMap<String, Object> {

    TextState(ReportQueue queue, String text) {
        put("", text);
    }
}
