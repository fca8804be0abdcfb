package com.apptimize;

import java.util.HashMap;

/**
 * Details of a reported text.
 */
final class TextState extends HashMap<String, Object> {

    final ReportQueue queue;

    TextState(ReportQueue queue, String text) {
        this.queue = queue;
        put("", text);
    }
}
