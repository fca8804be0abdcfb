/*
 * Concrete list request builder; self() returns this so chained setters keep this type.
 */
package com.apptimize;

public class ListRequestBuilderImpl extends BaseRequestBuilder<ListRequestBuilderImpl> {

    protected ListRequestBuilderImpl(Owner owner) {
        super(owner);
    }

    @Override
    public ListRequestBuilderImpl self() {
        return this;
    }
}
