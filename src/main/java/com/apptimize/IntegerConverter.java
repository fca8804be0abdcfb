package com.apptimize;

public class IntegerConverter implements TypeConverter<Number, Integer> {
    @Override
    public Number toNumber(Integer integer) {
        return integer;
    }

    @Override
    public Integer toInteger(Number number) {
        return number.intValue();
    }

    @Override
    public Class<Number> getNumberType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getIntegerType() {
        return Integer.class;
    }
}
