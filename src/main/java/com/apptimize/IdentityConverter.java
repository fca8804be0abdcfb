/*
 * A converter whose value type and JSON type are the same class and whose conversions return their
 * argument unchanged. The private constructor makes of the only way to get one.
 */
package com.apptimize;

/**
 * A property whose value goes into JSON as it is.
 */
public class IdentityConverter<T> implements TypeConverter<T, T> {
    private final Class<T> type;

    private IdentityConverter(Class<T> type) {
        this.type = type;
    }

    public static <T> IdentityConverter<T> of(Class<T> type) {
        // Each call makes a new instance; instances are not cached.
        return new IdentityConverter<T>(type);
    }

    @Override
    public T toJson(T value) {
        return value;
    }

    @Override
    public T fromJson(T json) {
        return json;
    }

    @Override
    public Class<T> getJsonType() {
        return type;
    }

    @Override
    public Class<T> getValueType() {
        return type;
    }
}
