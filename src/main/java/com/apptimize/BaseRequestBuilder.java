package com.apptimize;

public abstract class BaseRequestBuilder<T extends BaseRequestBuilder<T>> extends BaseBuilder2<T, ListRequest> {
    public BaseRequestBuilder(Owner owner) {
        super(owner);
    }

    @Override
    public ListRequest build() {
        return new ListRequest(this);
    }
}
