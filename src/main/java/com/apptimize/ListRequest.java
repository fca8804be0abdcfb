package com.apptimize;

/** The record a BaseRequestBuilder makes: the common fields only. */
class ListRequest extends Event2 {
    ListRequest(BaseRequestBuilder<?> builder) {
        super(builder);
    }
}
