/*
 * Unchecked, so a refused setup value needs no throws clause.
 */
package com.apptimize;

/**
 * A setup value the SDK refuses.
 */
public class ApptimizeException extends RuntimeException {
    public ApptimizeException(String message) {
        super(message);
    }
}
