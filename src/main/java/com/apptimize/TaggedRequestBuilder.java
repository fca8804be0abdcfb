/*
 * Builds TaggedRequests from a set of ids and a list of filters set by chained calls. build()
 * hands this builder to TaggedRequest, and static accessors expose both fields.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TaggedRequestBuilder<T extends TaggedRequestBuilder<T>> extends EventRecordBuilder<T, TaggedRequest> {

    /**
     * Both stay null until set, and the given collections are stored by reference.
     */
    private Set<Long> ids;
    private List<Filter> filters;

    public TaggedRequestBuilder(Owner owner) {
        super(owner);
    }

    public T withIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T withFilters(List<Filter> filters) {
        this.filters = filters;
        return self();
    }

    public T withParams(Map<String, Object> params) {
        return self();
    }

    @Override
    public TaggedRequest build() {
        return new TaggedRequest(this);
    }

    /**
     * Raw-typed accessors let package code read the private fields of any builder subtype.
     */
    static Set idsOf(TaggedRequestBuilder builder) {
        return builder.ids;
    }

    static List filtersOf(TaggedRequestBuilder builder) {
        return builder.filters;
    }
}
