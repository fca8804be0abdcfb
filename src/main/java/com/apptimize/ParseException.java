/*
 * Wraps the JSON failure as its cause, so callers catch one checked type for a bad document.
 */
package com.apptimize;

/**
 * A downloaded document that is not the JSON it should be.
 */
class ParseException extends Exception {
    ParseException(Throwable cause) {
        super(cause);
    }
}
