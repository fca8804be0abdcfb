package com.apptimize;

/**
 * The scopes in which attributes are kept. Each scope is stored and cleared on its own.
 */
public enum AttributeScope {
    /** Cleared when the customer user id changes. */
    CUSTOMER_A,
    /** Attributes the SDK is started with. */
    USER,
    /** The app's own attributes; cleared when the customer user id changes. */
    DEFAULT,
    /** Cleared when the customer user id changes. */
    CUSTOMER_F,
    /** The participation phase of each experiment cycle, kept by the SDK. */
    PARTICIPATION,
    /** The device and app facts the SDK gathers. */
    BUILT_IN,
    /** Cleared when the customer user id changes. */
    CUSTOMER_J,
    /** Cleared when the customer user id changes. */
    CUSTOMER_K
}
