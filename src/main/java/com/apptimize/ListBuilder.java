/*
 * Concrete VariantBuilder; self() returns this, so chained setters stay typed.
 */
package com.apptimize;

class ListBuilder extends VariantBuilder<ListBuilder> {
    protected ListBuilder(Owner owner) {
        super(owner);
    }

    @Override
    protected ListBuilder self() {
        return this;
    }
}
