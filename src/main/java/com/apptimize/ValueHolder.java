package com.apptimize;

/**
 * The value a ValueSupplier gives.
 */
public class ValueHolder {
}
