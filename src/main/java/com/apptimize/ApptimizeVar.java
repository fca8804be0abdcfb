/*
 * A typed variable with a default value. Each construction derives a lookup key from the name
 * through LogFormatter.buildKey and then registers itself in VariableRegistry. The four factories
 * fix T to String, Integer, Double or Boolean; each passes its type tag and no hash.
 */
package com.apptimize;

/**
 * A variable the app declares with a default value; the config may give it another value
 * (ApptimizeEngine.getVariableValue). Every variable the app creates is kept in the VariableRegistry.
 *
 * @param <T> the type of its value
 */
public class ApptimizeVar<T> {
    final String name;
    final String type;
    /**
     * Built from the name alone, since the middle argument is null.
     */
    final String key;
    final String hash;
    final T defaultValue;

    ApptimizeVar(String name, String type, T defaultValue, String hash) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.hash = hash;
        this.key = LogFormatter.buildKey("", null, name);
        // Last in the constructor, so the registry receives an object whose fields, key included,
        // are all set. Each factory call constructs and registers a new object, even for a name
        // already in use.
        VariableRegistry.register(this);
    }

    /**
     * Any default is stored as given; the constructor does not check it.
     */
    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return new ApptimizeVar<String>(name, "", defaultValue, null);
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<Integer>(name, "", defaultValue, null);
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return new ApptimizeVar<Double>(name, "", defaultValue, null);
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return new ApptimizeVar<Boolean>(name, "", defaultValue, null);
    }

    public String getName() {
        return name;
    }
}
