/*
 * Converts between Integer values and JSON numbers: integers pass through unchanged, while any
 * Number read back is narrowed by intValue, so 3.9 becomes 3.
 */
package com.apptimize;

public class IntegerConverter implements TypeConverter<Number, Integer> {
    @Override
    public Number toJson(Integer integer) {
        return integer;
    }

    @Override
    public Integer fromJson(Number number) {
        return number.intValue();
    }

    @Override
    public Class<Number> getJsonType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getValueType() {
        return Integer.class;
    }
}
