/*
 * Single-method interface for anything that hands back a ValueHolder on request.
 */
package com.apptimize;

public interface ValueSupplier {
    ValueHolder getValue();
}
