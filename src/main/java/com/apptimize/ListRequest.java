/*
 * Adds nothing to EventRecord; every field comes from the builder through super.
 */
package com.apptimize;

/** The record a BaseRequestBuilder makes: the common fields only. */
class ListRequest extends EventRecord {
    ListRequest(BaseRequestBuilder<?> builder) {
        super(builder);
    }
}
