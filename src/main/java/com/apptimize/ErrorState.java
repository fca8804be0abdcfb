/*
 * A HashMap filled once, in the constructor, from the exception passed in.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Details of a reported exception: its class and its message.
 */
final class ErrorState extends HashMap<String, Object> {

    ErrorState(ReportQueue queue, Exception exception) {
        // getName gives the fully qualified class name; getMessage can be null, and the null is
        // stored as is.
        put("", exception.getClass().getName());
        put("", exception.getMessage());
    }
}
