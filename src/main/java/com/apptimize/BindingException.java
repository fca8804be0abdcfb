/*
 * Carries either a message or a wrapped cause, such as a failed JSON conversion.
 */
package com.apptimize;

/**
 * A binding could not read or write its property on a view.
 */
public class BindingException extends Exception {
    public BindingException(String message) {
        super(message);
    }

    public BindingException(Throwable cause) {
        super(cause);
    }
}
