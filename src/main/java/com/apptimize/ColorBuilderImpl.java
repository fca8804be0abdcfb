/*
 * Concrete ColorBuilder whose self() returns this, so chained calls keep the ColorBuilderImpl
 * type.
 */
package com.apptimize;

public class ColorBuilderImpl extends ColorBuilder<ColorBuilderImpl> {
    protected ColorBuilderImpl(Owner owner) {
        super(owner);
    }

    @Override
    public ColorBuilderImpl self() {
        return this;
    }
}
