/*
 * Concrete ConditionBuilder whose self() returns this, so chained setters stay
 * AttributeBuilder-typed.
 */
package com.apptimize;

class AttributeBuilder extends ConditionBuilder<AttributeBuilder> {
    protected AttributeBuilder(Owner owner) {
        super(owner);
    }

    @Override
    protected AttributeBuilder self() {
        return this;
    }
}
