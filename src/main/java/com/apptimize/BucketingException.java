/*
 * Raised with a message only; it wraps no cause.
 */
package com.apptimize;

/** A bucketing node holds a filter that cannot be hashed. */
public class BucketingException extends Exception {
    public BucketingException(String message) {
        super(message);
    }
}
