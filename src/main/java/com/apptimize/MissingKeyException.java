/*
 * A checked exception, so callers such as applySetup must declare or catch it; it carries only a
 * message.
 */
package com.apptimize;

/**
 * A required key is absent from a JSON document or a settings map.
 */
public class MissingKeyException extends Exception {
    public MissingKeyException(String message) {
        super(message);
    }
}
