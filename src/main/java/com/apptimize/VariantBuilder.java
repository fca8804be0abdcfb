/*
 * Collects a list of Comparison values through a chained setter returning self(), builds a
 * ComparisonEvent from the builder, and exposes the list through a static accessor.
 */
package com.apptimize;

import java.util.List;

public abstract class VariantBuilder<T extends VariantBuilder<T>> extends EventRecordBuilder<T, ComparisonEvent> {
    private List<Comparison> comparisons;

    public VariantBuilder(Owner owner) {
        super(owner);
    }

    public T setComparisons(List<Comparison> comparisons) {
        this.comparisons = comparisons;
        return this.self();
    }

    @Override
    public ComparisonEvent build() {
        return new ComparisonEvent(this);
    }

    static List comparisonsOf(VariantBuilder variantBuilder) {
        return variantBuilder.comparisons;
    }
}
