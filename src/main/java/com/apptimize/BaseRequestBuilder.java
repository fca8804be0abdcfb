/*
 * Abstract builder for list requests; each build() call passes this builder to a new ListRequest.
 */
package com.apptimize;

public abstract class BaseRequestBuilder<T extends BaseRequestBuilder<T>> extends EventRecordBuilder<T, ListRequest> {
    public BaseRequestBuilder(Owner owner) {
        super(owner);
    }

    @Override
    public ListRequest build() {
        return new ListRequest(this);
    }
}
