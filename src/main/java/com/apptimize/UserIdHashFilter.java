/*
 * HashFilter subclass that only passes its type constant to the superclass.
 */
package com.apptimize;

/** Hashes the user id (or the dispatch id) into the chain. */
public class UserIdHashFilter extends HashFilter {
    static final String TYPE = "";

    UserIdHashFilter() {
        super(TYPE);
    }
}
